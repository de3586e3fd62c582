/*
 * Rebuilds the tunnel after a settings change: the old interface is closed and cleared, a watcher
 * is launched and a pooled process is stopped, then the new interface reaches the caller through
 * the holder.
 */
package app.vpn.core.stop

import kotlinx.coroutines.Dispatchers
import android.os.ParcelFileDescriptor
import com.miderex.core.BaseVpnService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun changeSettings(scope: CoroutineScope, service: BaseVpnService, holder: Ref.ObjectRef<ParcelFileDescriptor?>) {
    // Close and drop the current tunnel interface before a new one is established
    withContext(Dispatchers.IO) {
        BaseVpnService.getVpnInterface(service)?.close()
        BaseVpnService.setVpnInterface(service, null)
    }
    BaseVpnService.getTunnelWatcher(service)?.launchStopWatcher(scope)
    BaseVpnService.getProcessPool(service)?.stopProcess("libbcde.so")
    // Suspends until the new interface is established.
    holder.element = BaseVpnService.establishVpnOf(service).await()
}
