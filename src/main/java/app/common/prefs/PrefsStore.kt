/*
 * Implementers supply only the file. Every delegate comes from one private factory built from a
 * getter and a putter, so each property access re-reads or rewrites its key and the delegate
 * caches nothing.
 */
package app.common.prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates over the implementer's [SharedPreferences]: each read and write goes to the
 * preferences file under the given key.
 */
interface PrefsStore {
    fun getSharedPreferences(): SharedPreferences

    /**
     * get runs with the file as its receiver and put with a fresh editor; apply updates the
     * in-memory preferences at once and writes to disk later, so a read right after a write
     * already sees the new value.
     */
    private fun <T> pref(get: SharedPreferences.() -> T, put: SharedPreferences.Editor.(T) -> Unit) =
        object : ReadWriteProperty<Any?, T> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): T = getSharedPreferences().get()
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
                getSharedPreferences().edit().apply { put(value) }.apply()
        }

    fun booleanPref(key: String, defaultValue: Boolean = false): ReadWriteProperty<Any?, Boolean> =
        pref({ getBoolean(key, defaultValue) }, { putBoolean(key, it) })

    fun intPref(key: String, defaultValue: Int = 0): ReadWriteProperty<Any?, Int> =
        pref({ getInt(key, defaultValue) }, { putInt(key, it) })

    fun longPref(key: String, defaultValue: Long = 0L): ReadWriteProperty<Any?, Long> =
        pref({ getLong(key, defaultValue) }, { putLong(key, it) })

    /**
     * getString is platform-typed, so the elvis yields the default if it ever returns null.
     */
    fun stringPref(key: String, defaultValue: String = ""): ReadWriteProperty<Any?, String> =
        pref({ getString(key, defaultValue) ?: defaultValue }, { putString(key, it) })

    /**
     * toSet gives the caller a set of its own rather than the instance the preferences file hands
     * out.
     */
    fun stringSetPref(key: String, defaultValue: Set<String> = emptySet()): ReadWriteProperty<Any?, Set<String>> =
        pref({ getStringSet(key, defaultValue)?.toSet() ?: defaultValue }, { putStringSet(key, it) })
}
