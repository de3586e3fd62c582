/*
 * Runs the blocking lookup on the IO dispatcher. A given Network resolves through that network and
 * a null one through InetAddress's default resolver; a failed lookup throws UnknownHostException.
 */
package app.dns.client

import android.net.Network
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetAddress

/** Resolves names on a given network (outside the tunnel), or on the default one. */
class DnsResolver private constructor() {

    suspend fun resolve(network: Network?, host: String): Array<InetAddress>? = withContext(Dispatchers.IO) {
        network?.getAllByName(host) ?: InetAddress.getAllByName(host)
    }

    companion object {
        val instance = DnsResolver()
    }
}
