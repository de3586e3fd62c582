/*
 * Fetches the file from AppPrefs on every access rather than holding it; subclasses declare their
 * fields through the PrefsStore delegates.
 */
package app.common.prefs

import android.content.SharedPreferences
import app.sdk.core.storage.prefs.AppPrefs

/** A [PrefsStore] over the preferences file of [group] and [name]. */
open class PrefsModel(private val name: String, private val group: String) : PrefsStore {
    override fun getSharedPreferences(): SharedPreferences = AppPrefs.INSTANCE.getPrefs(group, name)
}
