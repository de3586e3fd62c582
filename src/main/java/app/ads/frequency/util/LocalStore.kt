/*
 * Keeps int and long values in the private preferences file ad_frequency, which is opened lazily
 * from the application context on first use. An absent key reads as the given default, or zero
 * when none is passed. Writes use apply, so they return before the disk write finishes.
 */
package app.ads.frequency.util

import android.content.Context
import com.free.vpn.shoora.VpnApplication

/** The frequency rules' counters and timestamps, kept in the app's preferences. */
object LocalStore {
    private val prefs by lazy { VpnApplication.appContext.getSharedPreferences("ad_frequency", Context.MODE_PRIVATE) }

    fun getInt(key: String, defaultValue: Int = 0): Int = prefs.getInt(key, defaultValue)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getLong(key: String, defaultValue: Long = 0L): Long = prefs.getLong(key, defaultValue)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
}
