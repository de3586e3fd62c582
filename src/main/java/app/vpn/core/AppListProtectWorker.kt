/*
 * A no-argument function object that ends the session through disconnectWithType.
 */
package app.vpn.core

import com.miderex.core.BaseVpnService

/** What tun2socks does when the tun descriptor cannot be handed over: the session is ended. */
class AppListProtectWorker(private val service: BaseVpnService) : () -> Unit {
    override fun invoke() = service.disconnectWithType(31)
}
