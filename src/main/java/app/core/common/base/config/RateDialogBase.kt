/*
 * Subclasses name a config group and declare properties through these two factories, which share
 * the lookup in value.
 */
package app.core.common.base.config

import app.feature.module.remoteconfig.core.RemoteConfigManager
import kotlin.properties.ReadOnlyProperty

/**
 * Base of the remote-config groups: each property reads key [name]/key from the fetched remote
 * config on every access and falls back to its default while no value is there.
 */
open class RateDialogBase(val name: String) {

    private fun value(key: String): String? = RemoteConfigManager.INSTANCE.getValue(name, key)

    /**
     * Whitespace is trimmed before parsing; text that is not a whole int, such as 3.5 or 1e3,
     * falls back to the default.
     */
    fun intConfig(key: String, defaultValue: Int): ReadOnlyProperty<Any?, Int> =
        ReadOnlyProperty { _, _ -> value(key)?.trim()?.toIntOrNull() ?: defaultValue }

    fun stringConfig(key: String, defaultValue: String): ReadOnlyProperty<Any?, String> =
        ReadOnlyProperty { _, _ -> value(key) ?: defaultValue }
}
