/*
 * Each factory returns a delegate that reads its key from the property owner's extraBundle on
 * every access, so a bundle replaced later is seen at the next read. A missing bundle or key
 * yields the default, or null where the factory takes no default.
 */
package app.core.common.base.ext

import android.os.Bundle
import android.os.Parcelable
import kotlin.properties.ReadOnlyProperty

/**
 * Read-only property delegates over the extras [Bundle] of an activity or fragment.
 */
interface ExtrasHolder {
    fun extraBundle(): Bundle?

    fun extraInt(name: String, defaultValue: Int): ReadOnlyProperty<ExtrasHolder, Int> =
        ReadOnlyProperty { holder, _ -> holder.extraBundle()?.getInt(name, defaultValue) ?: defaultValue }

    /**
     * The outer elvis covers a null bundle, and Bundle's own default covers a missing key.
     */
    fun extraBoolean(name: String, defaultValue: Boolean): ReadOnlyProperty<ExtrasHolder, Boolean> =
        ReadOnlyProperty { holder, _ -> holder.extraBundle()?.getBoolean(name, defaultValue) ?: defaultValue }

    fun extraString(name: String, defaultValue: String?): ReadOnlyProperty<ExtrasHolder, String?> =
        ReadOnlyProperty { holder, _ -> holder.extraBundle()?.getString(name, defaultValue) ?: defaultValue }

    /**
     * The suppression covers the untyped getParcelable, deprecated from API 33; the cast to T is
     * unchecked.
     */
    @Suppress("DEPRECATION")
    fun <T : Parcelable> extraObject(name: String): ReadOnlyProperty<ExtrasHolder, T?> =
        ReadOnlyProperty { holder, _ -> holder.extraBundle()?.getParcelable<T>(name) }

    /**
     * Falls back to defaultValue when the bundle is null, the key is absent or the value is null.
     */
    @Suppress("DEPRECATION")
    fun <T : Parcelable> extraObject(name: String, defaultValue: T): ReadOnlyProperty<ExtrasHolder, T> =
        ReadOnlyProperty { holder, _ -> holder.extraBundle()?.getParcelable<T>(name) ?: defaultValue }

    @Suppress("DEPRECATION")
    fun <T : Parcelable> extraObjectList(name: String): ReadOnlyProperty<ExtrasHolder, List<T>?> =
        ReadOnlyProperty { holder, _ -> holder.extraBundle()?.getParcelableArrayList<T>(name) }

    /**
     * Null when the bundle or the key is absent.
     */
    fun extraStringList(name: String): ReadOnlyProperty<ExtrasHolder, List<String>?> =
        ReadOnlyProperty { holder, _ -> holder.extraBundle()?.getStringArrayList(name) }
}
