package app.vpn.core.stop

import com.miderex.core.BaseVpnService

/** What the connect steps of [BaseVpnService] work on: the service, as itself and as the VpnService. */
class FdScope(@JvmField val outerService: BaseVpnService, @JvmField val service: BaseVpnService)
