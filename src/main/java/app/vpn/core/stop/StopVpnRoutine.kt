/*
 * Shuts down a VPN service step by step: the DNS guard and the tunnel interface are closed on the
 * IO dispatcher, and the other workers are closed in sequence in between. The service is then
 * stopped and reset, its notification is either removed or kept, and the ready flag is cleared
 * last.
 */
package app.vpn.core.stop

import android.app.NotificationManager
import android.content.Context
import com.miderex.core.BaseVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.stopVpnRoutine(service: BaseVpnService) {
    withContext(Dispatchers.IO) {
        service.dnsGuard?.close(this)
    }
    service.tunnelWatcher?.launchStopWatcher(this)
    service.localDnsServer?.stop(this)
    // Unlike the calls around it, the process pool is closed in a scope built from the service's
    // replaceScope, not the caller's scope.
    service.processPool?.close(scope = CoroutineScope(service.replaceScope))
    service.protectWorker?.close(this)
    service.trafficMonitor?.close(scope = this)
    withContext(Dispatchers.IO) {
        service.vpnInterface?.close()
        service.vpnInterface = null
    }
    service.stopSelf()
    service.prepareService()
    if (!service.isDaemonNotification) {
        service.stopForeground(true)
        val notManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as
                NotificationManager
        notManager.cancel(BaseVpnService.notificationId)
    } else {
        // The notification stays; only its configure intent is refreshed
        GlobalScope.launch(service.mainContext) {
            service.setConfigureIntent(service.configureIntent)
        }
    }
    service.ready = false
}
