/*
 * Restarts the tunnel: the current interface is closed and cleared on the IO dispatcher, watchers
 * and processes are stopped, and a newly established interface is stored in the holder.
 */
package app.vpn.core.stop

import kotlinx.coroutines.Dispatchers
import android.os.ParcelFileDescriptor
import com.miderex.core.BaseVpnService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun restartVpn(scope: CoroutineScope, service: BaseVpnService, holder: Ref.ObjectRef<ParcelFileDescriptor?>) {
    // Close and drop the current tunnel interface before a new one is established
    withContext(Dispatchers.IO) {
        BaseVpnService.getVpnInterface(service)?.close()
        BaseVpnService.setVpnInterface(service, null)
    }
    BaseVpnService.getTunnelWatcher(service)?.launchStopWatcher(scope)
    // The local DNS server is also stopped here, which the settings-change path does not do.
    BaseVpnService.getLocalDnsServer(service)?.stop(scope)
    BaseVpnService.getProcessPool(service)?.stopProcess("libbcde.so")
    holder.element = BaseVpnService.establishVpnOf(service).await()
}
