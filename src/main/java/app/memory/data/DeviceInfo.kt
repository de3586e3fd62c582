/*
 * Holds one process-wide DeviceInfo that keeps the application context and default
 * SharedPreferences and looks up system services and package info from them. After getInstance,
 * callers must call withContext before using context or the service and package getters, and
 * withPreferences before pref; otherwise the lateinit fields throw
 * UninitializedPropertyAccessException. The two service getters cache their first lookup under a
 * lock on the DeviceInfo class.
 */
package app.memory.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.preference.PreferenceManager
import android.telephony.TelephonyManager

class DeviceInfo private constructor() {
    private var telephonyManagerValue: TelephonyManager? = null
    private var connectivityManagerValue: ConnectivityManager? = null
    lateinit var context: Context
        private set
    lateinit var pref: SharedPreferences
        private set

    fun withContext(context: Context): DeviceInfo {
        // Only the application context is kept, so the singleton does not retain an Activity.
        this.context = context.applicationContext
        return this
    }

    /** The preferences [withPreferences] opened, under the name the settings store uses. */
    fun getPreferences(): SharedPreferences = pref

    fun withPreferences(context: Context): DeviceInfo {
        // Uses the argument rather than the stored context, so this works even before withContext.
        pref = PreferenceManager.getDefaultSharedPreferences(context)
        return this
    }

    val connectivityManager: ConnectivityManager?
        get() {
            if (connectivityManagerValue == null) {
                synchronized(DeviceInfo::class.java) {
                    if (connectivityManagerValue == null) {
                        // The safe cast gives null if the service is not a ConnectivityManager;
                        // null is not cached, so the lookup repeats on the next access.
                        connectivityManagerValue = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    }
                }
            }
            return connectivityManagerValue
        }

    val telephonyManager: TelephonyManager?
        get() {
            if (telephonyManagerValue == null) {
                synchronized(DeviceInfo::class.java) {
                    if (telephonyManagerValue == null) {
                        // Unlike the connectivity getter, this cast is not safe, so a null service
                        // throws instead of returning null.
                        telephonyManagerValue = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    }
                }
            }
            return telephonyManagerValue
        }

    /**
     * Not cached: each access queries the package manager again.
     */
    val packageInfo: PackageInfo
        get() {
            val manager = context.packageManager!!
            // From API 28 signing certificates are requested; older versions use the older
            // signatures flag.
            return manager.getPackageInfo(
                context.packageName,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            )
        }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: DeviceInfo? = null
        @JvmStatic
        fun getInstance(): DeviceInfo {
            // The second null check inside the lock stops two threads that both saw null from
            // creating two instances.
            if (instance == null) {
                synchronized(DeviceInfo::class.java) {
                    if (instance == null) {
                        instance = DeviceInfo()
                    }
                }
            }
            return (instance)!!
        }
    }
}
