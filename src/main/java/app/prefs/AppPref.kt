/*
 * Stores app settings and counters in one private SharedPreferences file. Each setting is a
 * property backed by a PrefsStore helper, keyed by a string and given a default. The preference
 * file is opened on first use through the application instance. The current server is kept as a
 * JSON string, and Gson converts it on the IO dispatcher, so saving and reading it must happen
 * inside coroutines.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.common.prefs.PrefsStore
import app.net.api.server.Server
import com.free.vpn.shoora.VpnApplication
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppPref : PrefsStore {
    /**
     * Because this is lazy, the application instance must exist before any property is first read
     * or written.
     */
    private val sharePreference: SharedPreferences by lazy {
        VpnApplication.getInstance().getSharedPreferences("vpn_app_preference", Context.MODE_PRIVATE)
    }

    override fun getSharedPreferences(): SharedPreferences = sharePreference

    var developerMode by booleanPref("key_developer_mode", false)
    var notificationSwitch by booleanPref("key_notification_switch", true)
    var recentAppList by stringPref("key_recent_app_list", "[]")

    var noProxyAppSet by stringSetPref("key_no_proxy_app_set")

    var lastShowRateDialogTime by longPref("key_show_rate_dialog_time")
    var hasRateDialogStar by booleanPref("key_has_rate_dialog_star", false)
    var lastLaunchTime by longPref("key_last_launch_time")
    var premiumUseTime by intPref("key_premium_use_time", 1)
    var premiumUseLeadShowed by booleanPref("key_premium_use_lead", false)
    var vpnConnectTimes by intPref("key_vpn_connect_time", 0)
    var enterAppTimes by intPref("key_enter_app_times", 0)
    var hasShowTurntableGuide by booleanPref("key_has_show_turntable_guide", false)
    var lastShowUpdateDialogTime by longPref("key_last_show_update_dialog_time", 0L)

    private var currentServerJson by stringPref("key_current_server_json")

    suspend fun getCurrentServer(): Server? {
        return withContext(Dispatchers.IO) {
            val json = currentServerJson
            // An empty stored string returns null without parsing. A malformed string is logged
            // and also returns null.
            if (json.isNotEmpty()) {
                try {
                    Gson().fromJson(json, Server::class.java)
                } catch (e: Throwable) {
                    Log.e("error", "error", e)
                    null
                }
            } else {
                null
            }
        }
    }

    suspend fun saveCurrentServer(server: Server?) {
        withContext(Dispatchers.IO) {
            // Saving null stores Gson's serialization of null, which getCurrentServer later parses
            // back to null.
            currentServerJson = Gson().toJson(server).orEmpty()
        }
    }
}
