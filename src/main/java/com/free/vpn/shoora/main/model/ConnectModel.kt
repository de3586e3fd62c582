/*
 * Bridges the VPN manager and the UI. The public calls connectServer, autoConnect, fixConnection
 * and stopConnection start or end sessions through VpnManager. The manager's callbacks come back
 * through onActionChanged, onConnectionClosed, onServerSelected and onVpnStatusUpdate, which turn
 * them into LiveData for connection state, current server, live traffic and the closing result.
 * The isReconnect, connectType, connectTime and hasConnected fields are set by connectInner and
 * read by later callbacks, so state and analytics line up only for requests made through
 * connectInner. A reported success may be held back in a coroutine while ads are prepared, and
 * stopConnection cancels that pending job.
 */
package com.free.vpn.shoora.main.model

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.common.base.ext.Loggable
import app.vpn.common.core.connect.analytics.Analytics
import app.net.api.UsageListener
import app.net.api.VpnEventListener
import app.net.api.ConnectingListener
import app.net.api.VpnManager
import app.net.api.server.Server
import app.prefs.AppPref
import app.recommend.ConnectionConfig
import app.base.core.feature.connect.recommend.RecommendServers
import ads.cache.InterstitialAd
import ads.cache.NativeAd
import com.free.vpn.shoora.VpnApplication
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ConnectModel : ViewModel(), VpnEventListener, Loggable {

    /**
     * Three-way connection state; state also reports Unconnected before any value is set.
     */
    enum class ConnectState {
        Unconnected, Connecting, Connected;

        val isConnected: Boolean
            get() = this == Connected

        val isConnecting: Boolean
            get() = this == Connecting

        val isUnconnected: Boolean
            get() = this == Unconnected
    }

    /**
     * Holds one eagerly created shared instance; the STOP_REASON codes are compared with the code
     * passed to onConnectionClosed, and the ACTION strings are matched in onActionChanged.
     */
    companion object {
        private val INSTANCE = ConnectModel()
        fun getInstance() = INSTANCE

        const val STOP_REASON_NORMAL = 1
        const val STOP_REASON_CHANGE_SERVER = 2
        const val STOP_REASON_ESTABLISH_ERROR = 3
        const val STOP_REASON_ANDROID_REVOKE = 4
        const val STOP_REASON_CONNECTION_ABORT = 5
        const val STOP_REASON_SYSTEM_EXIT = 6

        //VpnService相关
        const val ACTION_VPN_FAIL = "com.miderex.vpnsdk.ACTION_VPN_FAIL"
        const val ACTION_VPN_SUCCESS = "com.miderex.vpnsdk.ACTION_VPN_SUCCESS"
        const val ACTION_FETCH_SERVERS = "com.miderex.vpnsdk.ACTION_FETCH_SERVERS"
        const val ACTION_ESTABLISH_SERVICE = "com.miderex.vpnsdk.ACTION_ESTABLISH_SERVICE"
        const val ACTION_CONNECTING = "com.miderex.vpnsdk.ACTION_VPN_CONNECTING"
        const val ACTION_VPN_DISCONNECTING = "com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING"
        const val ACTION_VPN_STOP = "com.miderex.vpnsdk.ACTION_VPN_STOP"
        const val ACTION_TAG = "com.miderex.vpnsdk"
    }

    override val TAG: String
        get() = "connect-model"

    private val _state = MutableLiveData<ConnectState>()
    private val _connectData = MutableLiveData<ConnectData?>()
    private val _connectResult = MutableLiveData<ConnectResult?>()
    private var _currentServer = MutableLiveData<Server?>()
    private val _servers = MutableLiveData<List<RecommendServers.ServerGroup>>()

    /**
     * Set by the UI: it receives a channel and must send true or false into it once the user
     * answers the VPN permission request.
     */
    var fetchVpnPermission: ((Channel<Boolean>) -> Unit)? = null
    /**
     * Called with the stop code from onConnectionClosed; any exception it throws is caught and
     * logged.
     */
    var onConnectionClosed: ((Int?) -> Unit)? = null

    /**
     * Set when a server change is requested, so the stop that ends the old session does not mark
     * the model Unconnected; cleared by the next connecting or stop action.
     */
    private var isReconnect = false
    private var isFetchVpnPermission = false
    private var isAutoConnect = false
    /**
     * Set when a success is applied and cleared on each new request; reported as has_connected
     * when a session ends abnormally.
     */
    private var hasConnected = false
    private var connectType = ""
    /**
     * Start time in milliseconds of the last request, used to compute result and error times.
     */
    private var connectTime = 0L
    // The held-back success of the last connect; a stop or a newer success cancels it.
    private var delayedSuccess: Job? = null

    val currentServer: Server?
        get() = _currentServer.value

    val currentServerData: LiveData<Server?>
        get() = _currentServer

    val connectData: LiveData<ConnectData?>
        get() = _connectData

    val connectResult: LiveData<ConnectResult?>
        get() = _connectResult

    /**
     * Falls back to Unconnected while the LiveData holds no value.
     */
    val state: ConnectState
        get() = _state.value ?: ConnectState.Unconnected

    val stateData: LiveData<ConnectState>
        get() = _state

    private val context: Context
        get() = VpnApplication.appContext

    private val serverType: String
        get() {
            // Gives an empty string when no server is selected, otherwise "vip" for premium
            // servers and "normal" for the rest.
            return if ((currentServer ?: return "").isPremium) "vip" else "normal"
        }

    val serverData: LiveData<List<RecommendServers.ServerGroup>>
        get() = _servers

    private val _connectListener = object : ConnectingListener {
        override fun connect() {
        }

        override fun disconnect() {
        }

        override fun onServerError(server: Server, code: Int) {
            info("onServerError: ${server.serverId}, code: $code")
            Analytics.appEvent(
                "server_connect_error",
                "sdk",
                "error_code" to code.toString(),
            )
        }

        override fun filterHosts(vip: String?, candidateNations: List<String>): List<String> {
            // A switchValue of 0 yields an empty list; otherwise the selected country list for the
            // candidate nations is returned.
            val filterCountry = ConnectionConfig.INSTANCE.selectCountry(candidateNations)
            if (filterCountry.switchValue == 0) {
                return emptyList()
            }
            return filterCountry.countryList
        }

        override fun onFetchVpnPermission(callback: Channel<Boolean>) {
            info("onFetchVpnPermission")
            // A fresh channel is handed to the UI, and the coroutine below waits on it, clears the
            // pending flag, then forwards the answer to the manager's callback. If no handler is
            // set, nothing sends and the coroutine stays suspended until the scope ends.
            val fetch = Channel<Boolean>()
            viewModelScope.launch {
                val result = fetch.receive()
                log("onFetchVpnPermission receive: $result")
                isFetchVpnPermission = false
                @Suppress("DEPRECATION_ERROR")
                callback.offer(result)
            }
            isFetchVpnPermission = true
            fetchVpnPermission?.invoke(fetch)
        }
    }

    init {
        // State is set at once, but the saved server loads asynchronously, so currentServer can be
        // null just after construction.
        _state.value = ConnectState.Unconnected
        viewModelScope.launch {
            _currentServer.value = AppPref.getCurrentServer()
        }
        // Registering this instance routes the manager's action, status and close callbacks into
        // the overrides below.
        VpnManager.registerConnectingListener(_connectListener)
        VpnManager.registerVpnStatusListener(this)

        VpnManager.registerUsageListener(object : UsageListener {
            override fun reportUsage(step: String, time: Long) {
                info("onEveryStepTimeConsumed[${VpnManager.versionCode}]: $step $time")
            }
        })
    }

    private fun connectInner(server: Server?, change: Boolean, vip: Boolean) {
        info("start connect: ${server?.serverId}, changeServer: $change, isVip=$vip")

        // A non-change request starts a fresh connect; a change swaps the server and sets
        // isReconnect so the stop caused by the swap is ignored.
        if (!change) {
            VpnManager.connect(context, server, vip, 2)
        } else {
            VpnManager.changeServer(context, server, vip, 2)
            isReconnect = true
        }
        // A given server labels the request "change"; with no server it is "fix" if already
        // connected, else "connect". For example, autoConnect while unconnected logs "connect",
        // and fixConnection while connected logs "fix".
        val type = if (server != null) "change" else if (state.isConnected) "fix" else "connect"
        val serverType = if (vip) "vip" else "normal"
        Analytics.appEvent(
            "connect_request",
            "sdk",
            "type" to type,
            "server_type" to serverType,
        )
        // Reset for each request so later error events report whether this attempt ever succeeded.
        hasConnected = false
        connectType = type
        connectTime = System.currentTimeMillis()
        server?.let { _currentServer.value = it }

        _state.value = ConnectState.Connecting
    }

    /**
     * The connectTime parameter is the elapsed cost passed by the caller, not the field, and is
     * reported as result_return_time.
     */
    private fun onVpnActionSuccess(connectTime: Long) {
        val server = currentServer
        _state.value = ConnectState.Connected
        isReconnect = false
        hasConnected = true
        Analytics.appEvent(
            "connect_result",
            "sdk",
            "result" to "yes",
            "result_return_time" to connectTime.toString(),
            "connect_type" to connectType,
            "connect_loc" to (server?.abbreviation ?: ""),
            "connect_city" to (server?.cityName ?: ""),
            "server_type" to serverType,
        )
    }

    fun autoConnect(vip: Boolean) {
        info("autoConnect: $vip")
        isAutoConnect = true
        // A connected model asks for a server change, otherwise a fresh connect. No explicit
        // server is given, so the manager chooses one and reports it through onServerSelected.
        connectInner(null, state.isConnected, vip)
    }

    fun connectServer(server: Server) {
        // Any state other than Unconnected, including Connecting, turns the request into a server
        // change.
        val change = !state.isUnconnected
        info("connectServer: ${server.serverId}, isChange: $change")
        isAutoConnect = false
        connectInner(server, change, server.isPremium)
    }

    fun fixConnection() {
        info("fixConnection")
        isAutoConnect = false
        val server = currentServer
        // A missing current server counts as non-premium.
        connectInner(null, true, server?.isPremium ?: false)
    }

    fun loadServers() {
        viewModelScope.launch {
            // Any failure is logged and published as an empty list, so observers always get a
            // value.
            val serverGroups = try {
                RecommendServers.fetchServerGroups()
            } catch (e: Throwable) {
                logException("get servers error", e)
                listOf()
            }
            info("load server group: ${serverGroups.size}")
            _servers.value = serverGroups
        }
    }

    override fun onActionChanged(action: String) {
        info("onActionChanged $action")
        when (action) {
            ACTION_CONNECTING -> {
                // Also clears isReconnect: once the new session is connecting, a later stop is
                // treated as a real stop.
                if (!state.isConnecting) {
                    _state.value = ConnectState.Connecting
                }
                isReconnect = false
            }

            ACTION_VPN_STOP -> {
                if (!isReconnect) {
                    info("reconnect stop")
                    _state.value = ConnectState.Unconnected
                }
                isReconnect = false
            }

            // Only reports analytics; the state is left for the stop and close callbacks to
            // change.
            ACTION_VPN_FAIL -> {
                val server = currentServer
                val costTime = System.currentTimeMillis() - connectTime
                Analytics.appEvent(
                    "connect_result",
                    "sdk",
                    "result" to "no",
                    "result_return_time" to costTime.toString(),
                    "connect_type" to connectType,
                    "connect_loc" to (server?.abbreviation ?: ""),
                    "connect_city" to (server?.cityName ?: ""),
                    "server_type" to serverType,
                )
            }

            ACTION_VPN_SUCCESS -> {
                // The count is incremented before it is read below, so the first success sees 1
                // and uses the first-time ad timeout.
                AppPref.vpnConnectTimes += 1
                info("connected")

                val costTime = System.currentTimeMillis() - connectTime
                // If the connect already took longer than the total timeout, success is applied at
                // once and the ads are only started. Example: a 10 s timeout and a 12 s cost give
                // remain -2000 ms.
                val totalDelay = ConnectionConfig.INSTANCE.connectTotalTimeout * 1000L
                val remain = totalDelay - costTime
                if (remain < 0L) {
                    info("cost time $costTime, do success")
                    InterstitialAd.instance.prepare("connect_finish_after_interstitial", null)
                    NativeAd.INSTANCE.pickAd("connected_page_native") { _, _ -> }
                    onVpnActionSuccess(costTime)
                    return
                }

                val connectedDelayTime = ConnectionConfig.INSTANCE.connectedDelayTime * 1000L
                val totalTime = if (AppPref.vpnConnectTimes > 1) {
                    ConnectionConfig.INSTANCE.loadConnectAdTimeout * 1000L
                } else {
                    ConnectionConfig.INSTANCE.firstLoadConnectAdTimeout * 1000L
                }
                // Example: connectedDelayTime 2 and loadConnectAdTimeout 8 give a 2000 ms wait,
                // then up to 6000 ms more, so success lands about 8000 ms after this action unless
                // the interstitial callback fires first.
                var delayTime = totalTime - connectedDelayTime
                info("delay connected: $totalTime, delay: $connectedDelayTime, remain: $delayTime")
                // Replaces any earlier pending success, so only the latest one can apply.
                delayedSuccess?.cancel()
                delayedSuccess = viewModelScope.launch {
                    delay(connectedDelayTime)
                    InterstitialAd.instance.prepare("connect_finish_after_interstitial") {
                        // isActive and cancel act on this coroutine; cancelling after applying
                        // success stops the later delay from applying it a second time.
                        if (isActive) {
                            onVpnActionSuccess(costTime)
                            cancel()
                        }
                    }
                    NativeAd.INSTANCE.pickAd("connected_page_native") { _, _ -> }

                    // A total timeout shorter than the connected delay would give a negative wait,
                    // so the wait is clamped to 0.
                    if (delayTime <= 0L) {
                        delayTime = 0
                    }
                    delay(delayTime)
                    onVpnActionSuccess(costTime)
                }
            }
        }
    }

    override fun onConnectionClosed(
        bytesIn: Long?,
        bytesOut: Long?,
        totalBytesIn: Long?,
        totalBytesOut: Long?,
        host: String?,
        port: Int?,
        abbreviation: String?,
        protocol: Int?,
        isPremium: Boolean?,
        code: Int,
        duration: Long
    ) {
        info("onConnectionClosed $code $totalBytesIn $totalBytesOut")
        // Work runs in viewModelScope so LiveData is set on the main thread; null fields become
        // zero or empty, and a negative duration becomes 0.
        viewModelScope.launch {
            _connectResult.value = ConnectResult(
                bytesIn ?: 0L,
                bytesOut ?: 0L,
                totalBytesIn ?: 0L,
                totalBytesOut ?: 0L,
                host ?: "",
                port ?: 0,
                abbreviation ?: "",
                protocol ?: 0,
                isPremium ?: false,
                code,
                if (duration < 0L) 0L else duration
            )
            // A server-change stop keeps the current state, so the switch does not show
            // Unconnected.
            if (code != STOP_REASON_CHANGE_SERVER) {
                _state.value = ConnectState.Unconnected
            }
            try {
                onConnectionClosed?.invoke(code)
            } catch (e: Throwable) {
                log("onConnectionClosed $code", e)
            }
            // Only codes other than a normal stop and a server change are reported as errors; the
            // local connectTime is the time since the last request.
            if (code != STOP_REASON_NORMAL && code != STOP_REASON_CHANGE_SERVER) {
                val connectTime = System.currentTimeMillis() - connectTime
                Analytics.appEvent(
                    "connect_error",
                    "sdk",
                    "error_code" to code.toString(),
                    "has_connected" to if (hasConnected) "yes" else "no",
                    "result_return_time" to connectTime.toString(),
                    "connect_type" to connectType,
                    "server_type" to serverType,
                )
            }
        }
    }

    override fun onServerSelected(server: Server) {
        info("onServerSelected " + server.cityName + " " + server.serverId)
        // Set synchronously so analytics and the UI see it at once; saving to preferences happens
        // in the background.
        _currentServer.value = server
        viewModelScope.launch {
            AppPref.saveCurrentServer(server)
        }
        Analytics.appEvent(
            "connect_country",
            "sdk",
            "connect_loc" to (server.abbreviation ?: ""),
            "connect_city" to (server.cityName ?: ""),
            "from" to if (isAutoConnect) "auto" else "select",
        )
    }

    override fun onVpnStatusUpdate(
        bytesIn: Long?,
        bytesOut: Long?,
        host: String?,
        port: Int?,
        abbreviation: String?,
        protocol: Int?,
        isPremium: Boolean?,
        duration: Long
    ) {
        // Publishes live traffic on the main thread with the same defaults and duration clamp as
        // onConnectionClosed.
        viewModelScope.launch {
            _connectData.value = ConnectData(
                bytesIn ?: 0L,
                bytesOut ?: 0L,
                host ?: "",
                port ?: 0,
                abbreviation ?: "",
                protocol ?: 0,
                isPremium ?: false,
                if (duration < 0L) 0L else duration
            )
        }
    }

    fun stopConnection() {
        // Nothing is sent to the manager when the model is already Unconnected.
        if (state == ConnectState.Unconnected) return
        info("stop connection")
        // Cancelling first keeps a held-back success from setting Connected after the stop.
        delayedSuccess?.cancel()
        VpnManager.disconnect(context)
        _state.value = ConnectState.Unconnected
    }

    /**
     * Live traffic snapshot published by onVpnStatusUpdate.
     */
    class ConnectData constructor(
        val bytesIn: Long,
        val bytesOut: Long,
        val host: String,
        val port: Int,
        val abbreviation: String,
        val protocol: Int,
        val isPremium: Boolean,
        val duration: Long
    )

    /**
     * Final session figures published by onConnectionClosed, carrying the stop code as given.
     */
    class ConnectResult constructor(
        val bytesIn: Long,
        val bytesOut: Long,
        val totalBytesIn: Long,
        val totalBytesOut: Long,
        val host: String,
        val port: Int,
        val abbreviation: String,
        val protocol: Int,
        val isPremium: Boolean,
        val code: Int,
        val duration: Long
    )
}
