package app.connection.servers

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.analysis.AnalysisRepository
import app.analysis.BuryingPoint
import app.tunnel.util.DebugLog
import kotlin.Triple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import com.miderex.core.model.Proxy
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VpnRepository() {
    private val connecting = AtomicBoolean(false)

    private val stopping = AtomicBoolean(false)
    private val connected = AtomicBoolean(false)

    companion object  {
        private val tag = "VpnRepository"
        // Each log text is a lambda, so the string, and for the proxy message the formatLog call,
        // is built only when the lambda is invoked.
        private val StartVpnStartLog = { "StartVpn start" }
        private val VpnStatusListenerLog = { "VpnStatusListener:" }
        private val VpnPreparedLog = { "StartVpn: VPN prepared" }
        private val VpnPrepareStartLog = { "StartVpn: VPN prepare" }
        private fun VpnPrepareResultLog(result: Boolean) = { "StartVpn: VPN prepare:$result" }
        private val ReplaceOtherVpnFailLog = { "StartVpn: replaceOtherVpn fail" }
        private val ReplaceOtherVpnSuccessLog = { "StartVpn: replaceOtherVpn success" }
        private val ReplaceOtherVpnSuccess2Log = { "StartVpn: replaceOtherVpn success 2" }
        private val FetchVpnServersFailLog = { "StartVpn: fetch vpn servers fail" }
        private val FetchServersSuccessLog = { "StartVpn: fetch servers success" }
        private fun ProxyServerMessage(proxyServer: Triple<Proxy>?) = { "StartVpn: base proxy server:${proxyServer?.first?.formatLog()}" }
        private val StartVpnFailLog = { "StartVpn: start vpn fail" }
        private val StartVpnSuccessLog = { "StartVpn: start vpn success" }
        private val StartVpnResultLog = { "StartVpn: start vpn result" }
    }

    fun syncVpnStatus(runningState: Int) {
        DebugLog.logMessage(tag, SyncVpnStatusMessage(runningState))
    }

    suspend fun startVpnServiceFromAnyWhere(context: Context) {
        coroutineScope<Unit> {
            val startTime = System.currentTimeMillis()
            // Only one start runs at a time: a call made while another holds the flag returns
            // without broadcasting or logging anything.
            if (connecting.compareAndSet(false, true).not()) {
                return@coroutineScope
            }
            broadcastAction(context, "com.miderex.vpnsdk.ACTION_VPN_CONNECTING")
            DebugLog.logMessage(tag, StartVpnStartLog)

            // 1. 判断是否支持VPN
            val vpnAllowed = checkVpnAllowed().await()
            if (vpnAllowed.not()) {
                // Every failed step disconnects with its own code (10, 11, 8, 5 or 3) and returns,
                // so later steps never run.
                disconnectVpnServiceStatic(context, 10)
                return@coroutineScope
            }

            DebugLog.logMessage(tag, VpnStatusListenerLog)

            // 2. 准备后台服务
            val vpnPrepared = isVpnPrepared(context)
            if (vpnPrepared) {
                DebugLog.logMessage(tag, VpnPreparedLog)
            } else {
                // 等待VPN授权结果
                val connectionListener = getConnectionListener()
                // The callback is attached before suspending on the connecting flow, so the
                // authorisation result has somewhere to arrive.
                connectionListener?.connectionCallback = getConnectingFlow()

                DebugLog.logMessage(tag, VpnPrepareStartLog)

                val vpnPrepareResult = getConnectingFlow().receive()
                DebugLog.logMessage(tag, VpnPrepareResultLog(vpnPrepareResult))

                if (vpnPrepareResult.not()) {
                    disconnectVpnServiceStatic(context, 11)
                    return@coroutineScope
                }
            }

            // The replacement is requested first; its outcome is awaited separately on NonCancellable below.
            replaceOtherVpn(context)

            // 3. 停止之前的VPN后台服务
            val replaceOtherVpnResult = withContext(NonCancellable) {
                replaceResult()
            }

            if (replaceOtherVpnResult.not()) {
                DebugLog.logMessage(tag, ReplaceOtherVpnFailLog)
                broadcastAction(context, "com.miderex.vpnsdk.ACTION_VPN_FAIL")
                disconnectVpnServiceStatic(context, 8)
                return@coroutineScope
            }

            DebugLog.logMessage(tag, ReplaceOtherVpnSuccessLog)

            // 4. 拉取最新服务器列表，筛选基准节点
            broadcastAction(context, "com.miderex.vpnsdk.ACTION_FETCH_SERVERS")

            DebugLog.logMessage(tag, ReplaceOtherVpnSuccess2Log)

            val fetchServersDeferred = serverFetcher.fetchServersAsync()
            val baseProxyServer = fetchServersDeferred.await()
            val proxy = baseProxyServer?.first

            // Null when the fetch produced nothing or the result holds no proxy.
            if (proxy == null) {
                BuryingPoint.fetchServersFail()
                DebugLog.logMessage(tag, FetchVpnServersFailLog)
                broadcastAction(context, "com.miderex.vpnsdk.ACTION_VPN_FAIL")
                disconnectVpnServiceStatic(context, 5)
                return@coroutineScope
            }
            DebugLog.logMessage(tag, FetchServersSuccessLog)
            broadcastAction(context, "com.miderex.vpnsdk.ACTION_ESTABLISH_SERVICE")


            BuryingPoint.step(500)
            DebugLog.logMessage(tag, ProxyServerMessage(baseProxyServer))

            // Launched in GlobalScope so it neither delays the service start nor is cancelled when
            // this scope ends.
            GlobalScope.launch {
               applyProxyAndCity(baseProxyServer)
           }

            val intent = Intent(context, getVpnServiceClass())
            intent.action = "com.miderex.core.VPN_SERVICE_ACTION_CONNECT"
            val flushLog = AnalysisRepository.getInstance().build()
            intent.putExtra("com.miderex.core.KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG", flushLog?.log())
            intent.putParcelableArrayListExtra(
                "com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST",
                ArrayList(listOf(proxy))
            )
            intent.putExtra(
                "com.miderex.core.KEY_ENABLE_NOTIFICATION",
                SettingsStore.isNotificationEnabled
            )
            // The exclusion list is sent only when one is stored, copied into an ArrayList because
            // the extra needs that type.
            SettingsStore.lastNotUsingProxyApps?.let { apps ->
                val packages = ArrayList<String>()
                packages.addAll(apps)
                intent.putStringArrayListExtra("com.miderex.core.KEY_NOT_PROXY_APPS", packages)
            }
            // On Android 8 and later the started service must call startForeground promptly or the
            // system stops it.
            ContextCompat.startForegroundService(context, intent)

            // 5. 连接指定的VPN后台服务
            val startVpnServiceResult = withContext(NonCancellable) {
                startVpnServiceResult()
            }

            if (startVpnServiceResult.not()) {
                BuryingPoint.reportFetchServersFail()
                DebugLog.logMessage(tag, StartVpnFailLog)
                broadcastAction(context, "com.miderex.vpnsdk.ACTION_VPN_FAIL")
                disconnectVpnServiceStatic(context, 3)
                return@coroutineScope
            }

            DebugLog.logMessage(tag, StartVpnSuccessLog)

            BuryingPoint.tries()
            BuryingPoint.success()

            DebugLog.logMessage(tag, StartVpnResultLog)

            // The flags change only on this success path, before the success broadcasts go out.
            connecting.set(false)
            connected.set(true)
            // 6. 连接成功

            broadcastAction(context, "com.miderex.vpnsdk.ACTION_VPN_SUCCESS_SHOW_ADS")
            broadcastAction(context, "com.miderex.vpnsdk.ACTION_VPN_SUCCESS")
            notifyConnectionListener()
            // Server-selected notification runs detached, after the success broadcasts.
            GlobalScope.launch(Dispatchers.Main) {
                notifyServerSelectedCoroutine(baseProxyServer)
            }
        }
    }

    suspend fun stopVpnServiceFromAnyWhere(
        context: Context,
        stopReason: Int
    ) {
        coroutineScope<Unit> {
            // A stop already in progress makes further calls return at once.
            if (!stopping.compareAndSet(false, true)) {
                return@coroutineScope
            }
            broadcastAction(context, "com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING")

            // Stopping goes through the same allowance check as starting; if it fails, the
            // disconnect uses code 10 rather than the caller's reason.
            val stopDeferred = checkVpnAllowed()
            val vpnStop = stopDeferred.await()

            if (!vpnStop) {
                disconnectVpnServiceStatic(context, 10)
                return@coroutineScope
            }

            disconnectVpnServiceStatic(context, stopReason)
            stopping.set(false)
            connected.set(false)
        }
    }



    /**
     * Defers building the status text until invoked, like the companion log lambdas.
     */
    private class SyncVpnStatusMessage(private val runningState: Int) : () -> String {
        override fun invoke(): String = "syncVpnStatus runningState=$runningState"
    }
}
