/*
 * Awaits a newly established tunnel interface for the scope's service and returns it.
 */
package app.vpn.core.stop

import android.os.ParcelFileDescriptor
import com.miderex.core.BaseVpnService

suspend fun handleConnectionFd(fdScope: FdScope): ParcelFileDescriptor? = BaseVpnService.establishVpnOf(fdScope.service).await()
