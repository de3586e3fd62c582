/*
 * Sends diagnostics to Firebase Crashlytics. initCrashlytics adds the ad-info map as custom keys,
 * picks a user id and then enables collection from a queued task. isMainProcess checks the
 * running-process list to decide whether Firebase must be started by hand. The other methods
 * forward exceptions and messages to Crashlytics, and some of them catch failures and write them
 * to Logcat.
 */
package app.prefs

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.text.TextUtils
import android.util.Log
import app.ads.core.task.SubmitQueue
import app.ads.info.AdInfoHolder
import com.free.vpn.shoora.VpnApplication
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

object LogHelper {

    @JvmStatic
    fun initCrashlytics() {
        // Firebase is initialized here only when not running in the main process
        if (!isMainProcess()) {
            FirebaseApp.initializeApp(VpnApplication.getInstance())
        }
        val analyzer = FirebaseCrashlytics.getInstance()
        analyzer.setCustomKey("debug", false)
        // When the map is null, no custom keys are added and no user id is set.
        val info = AdInfoHolder.getInfoMap()
        if (info != null) {
            info.forEach {
                analyzer.setCustomKey(it.key, it.value)
            }
            // The "aid" entry is used first, and UserIdProvider is asked only when that entry is
            // absent.
            analyzer.setUserId(info["aid"] ?: UserIdProvider.getUserId())
        }

        // Collection is enabled only inside this queued task, so the keys and user id above are
        // already in place.
        SubmitQueue.schedule(1) {
            analyzer.setCrashlyticsCollectionEnabled(true)
        }
    }

    fun isMainProcess(): Boolean {
        try {
            val manager = VpnApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val pid = Process.myPid()
            val mainPackageName = VpnApplication.getInstance().packageName
            val processList = manager.runningAppProcesses
            // Only the entry whose pid matches is checked, and its name must equal the package
            // name exactly. Any exception also yields false.
            for (info in processList) {
                if (info.pid != pid) continue
                val processName = info.processName
                if (processName.startsWith(mainPackageName) && mainPackageName == info.processName) {
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e("error", "error", e)
        }
        return false
    }

    fun recordException(e: Throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: Throwable) {
            Log.e("error", "error", e)
        }
    }

    @JvmStatic
    fun logMessage(msg: String) {
        if (!TextUtils.isEmpty(msg)) {
            try {
                FirebaseCrashlytics.getInstance().log(msg)
            } catch (e: Throwable) {
                Log.e("error", "error", e)
            }
        }
    }

    fun printLog(level: Int, tag: String?, log: String?) {
        if (!TextUtils.isEmpty(log)) {
            val sb = StringBuilder()
            // For example, WARN with tag "Net" and log "down" gives "W/Net: down". Unknown levels
            // add no prefix.
            when (level) {
                Log.ASSERT -> sb.append("A/")
                Log.DEBUG -> sb.append("D/")
                Log.ERROR -> sb.append("E/")
                Log.INFO -> sb.append("I/")
                Log.VERBOSE -> sb.append("V/")
                Log.WARN -> sb.append("W/")
            }
            sb.append(tag).append(": ").append(log)
            FirebaseCrashlytics.getInstance().log(sb.toString())
        }
    }
}
