/*
 * Looks up, through the shared connectivity manager, a network that does not carry VPN transport.
 */
package app.proxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.tunnel.util.AppDirectories

/** Finds the device network outside the tunnel: the first one that is not a VPN. */
class NetworkFinder private constructor(private val manager: ConnectivityManager?) {

    /**
     * Null when the manager is absent or no network reports non-VPN capabilities; a network with
     * null capabilities is skipped.
     */
    fun network(): Network? = manager?.allNetworks?.firstOrNull {
        manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == false
    }

    companion object {
        fun find(context: Context) = NetworkFinder(AppDirectories.connectivityManager(context))
    }
}
