package app.connection.servers

import android.content.ComponentName
import android.content.Context
import android.os.IBinder
import app.analysis.BuryingPoint
import app.net.api.VpnEventListener
import app.device.info.DeviceInfo
import app.vpn.ipc.DefaultVpnCallback
import app.tunnel.util.DebugLog
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

class VpnRepository {

    // ==================================================================================

    object AbortPreConnectingLog : () -> String {
        override fun invoke(): String = "change vps abort pre connecting"
    }

    object AbortPreDisconnectingLog : () -> String {
        override fun invoke(): String = "change vps abort pre disconnecting"
    }

    object AbortPreConnectionLog : () -> String {
        override fun invoke(): String = "change vps abort pre connection"
    }

    object BindVpnServiceErrorLog : () -> String {
        override fun invoke(): String = "change vps bind vpn service error"
    }

    /**
     * Order matters: an in-progress connect is cancelled, a pending stop is awaited, and a live
     * connection is dropped before servers are fetched. A restart therefore never overlaps an
     * earlier start or stop.
     */
    private suspend fun changePhysicsVpnServerCoroutine(context: Context) {
        if (connecting.get()) {
            DebugLog.logMessage(TAG, AbortPreConnectingLog)
            // cancelAndJoin waits until the start job has finished cancelling, so the disconnect
            // below doesn't race it. With no job, nothing is awaited.
            startVpnJob?.cancelAndJoin()
            disconnectVpnServiceSancent(context, 5)
            stoppedFlowInstance.receive()
        }
        if (stopping.get()) {
            DebugLog.logMessage(TAG, AbortPreDisconnectingLog)
            // The stop is joined rather than cancelled, so it is allowed to finish.
            stopVpnJob?.join()
        }
        if (connected.get()) {
            DebugLog.logMessage(TAG, AbortPreConnectionLog)
            disconnectVpnService(context, 2)
            stoppedFlowInstance.receive()
        }
        val deferred = fetchServersAsync()
        val result = deferred.await()
        // On a failed fetch the service stays disconnected, no change event is recorded and no
        // restart happens.
        if (!result) {
            DebugLog.logMessage(TAG, BindVpnServiceErrorLog)
            disconnectVpnServiceSancent(context, 10)
            return
        }
        BuryingPoint.changeVpn()

        restartVpnService(context)
    }

    inner class AtLeastOneRunningStateListener : DefaultVpnCallback() {
        override fun onMessage(message: String?) {

        }

        override fun onStateChanged(runState: Int) {
            // Listeners are always notified on the main dispatcher, whatever thread delivers the
            // callback.
            GlobalScope.launch(Dispatchers.Main) {
                listeners.forEach { it.onRunningStateChanged(normalizeState(runState)) }
            }
        }

        // Any state in the 30..39 range is reported as 3
        fun normalizeState(state: Int): Int = if (state / 10 == 3) 3 else state

        override fun reportTraffic(traffic: Traffic?, proxy: Proxy?, code: Int, time: Long) {
            GlobalScope.launch(Dispatchers.Main) {
                listeners.forEach {
                    it.onConnectionClosed(traffic, proxy, code, time)
                }
            }
            // This flag is cleared at once on the calling thread, before the queued listener calls
            // run. Listeners may therefore already see it false.
            connected.set(false)
        }

        /**
         * Unlike the other callbacks, this one is handled on the calling thread.
         */
        override fun reportRealTimeTraffic(traffic: Traffic?, realTimeNetworkTraffic: RealTimeTrafficLog?, connectedCount: Long, seconds: Int) {
            BuryingPoint.checkConnection(traffic, realTimeNetworkTraffic, connectedCount, seconds)
        }

        override fun reportTrafficTotal(traffic: Traffic?, proxy: Proxy?, timems: Long) {
            GlobalScope.launch(Dispatchers.Main) {
                // This field is written on the main thread when the coroutine runs, not when the
                // callback arrives.
                lastAttemptTime = timems
                listeners.forEach {
                    it.onVpnStatusUpdate(traffic?.sentBytes(), traffic?.receivedBytes(), proxy?.host(),
                            proxy?.port(), proxy?.name(), proxy?.id(), proxy?.enabled(), timems)
                }
            }
        }
    }

    object BinderDiedLog : () -> String {
        override fun invoke(): String = "binderDied"
    }

    object ServiceConnectedLog : () -> String {
        /**
         * The thread id is read each time the text is produced, so it names the thread that
         * invokes it.
         */
        override fun invoke(): String = "onServiceConnected thread=${Thread.currentThread().id}"
    }

    object ServiceDisconnectedLog : () -> String {
        override fun invoke(): String = "onServiceDisconnected"
    }

    inner class ServiceConnection : android.content.ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            DebugLog.logMessage(TAG, ServiceConnectedLog)
            // Each new binding replaces the client and attaches a fresh callback.
            client = VpnClient(binder).apply {
                setListener(AtLeastOneRunningStateListener())
                runOnUI {
                    listeners.forEach {
                        it.onVpnServiceConnected(this)
                    }
                }
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            DebugLog.logMessage(TAG, ServiceDisconnectedLog)
            // The callback is detached first so the stale client reports nothing more. Listeners
            // still receive the old client, captured as this, even though the field is nulled
            // afterwards.
            client?.apply {
                setListener(null)
                runOnUI {
                    listeners.forEach {
                        it.onVpnServiceDisconnected(this)
                    }
                }
            }
            client = null
        }
    }

    // ==================================================================================

    object ConnectingReturnLog : () -> String {
        override fun invoke(): String = "toggling... connecting return"
    }

    class BindVpnServiceLog(private val context: Context?) : () -> String {
        override fun invoke(): String = "bindVpnService context=$context"
    }

    object EnableNotificationLog : () -> String {
        override fun invoke(): String =
                "enable notification=" + SdkSettings.notificationEnabled() + " daemon notification=" + SdkSettings.daemonNotificationEnabled()
    }

    object ListenerNameLog : (VpnEventListener) -> String {
        /**
         * For an anonymous listener class this is an empty string.
         */
        override fun invoke(listener: VpnEventListener): String = listener.javaClass.simpleName
    }

    object CannotBindServiceReturnLog : () -> String {
        override fun invoke(): String = "toggling... can not bind service return"
    }

    class RunningStateLog(private val runningState: Int?) : () -> String {
        override fun invoke(): String = "runningState=$runningState"
    }

    class OperatorInfoLog(private val networkOperator: String?, private val countryAndLanguage: String?) : () -> String {
        override fun invoke(): String =
                "networkOperator is=" + networkOperator + " simOperator is=" + DeviceInfo.simOperator() +
                        " phoneType=" + DeviceInfo.phoneType() + " countryAndLanguage is=" + countryAndLanguage + " "
    }

    object PrepareVpnServiceErrorLog : () -> String {
        override fun invoke(): String = "error preparing vpn service!"
    }

    // ==================================================================================

    // ==================================================================================

    object ServiceDisconnectedSecondLog : () -> String {
        override fun invoke(): String = "onServiceDisconnected"
    }

    object DisconnectingReturnLog : () -> String {
        override fun invoke(): String = "toggling... disconnecting return"
    }

    // ==================================================================================

    // ==================================================================================

    object FetchServersSuccessLog : () -> String {
        override fun invoke(): String = "fetch vpn servers success"
    }

    // ==================================================================================
}
