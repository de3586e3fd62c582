/*
 * Host stand-in (Robolectric shadow of android.net.Network) for a name lookup on a network:
 * android-all's getAllByName calls a hidden libcore method the JDK lacks. While a VPN interface
 * is up (a descriptor from ShadowVpnBuilder still open), a lookup goes through the tunnel's DNS
 * as on a device, which tun2socks hands to the app's local DNS server (its --dnsgw address);
 * with none up it resolves through the JDK.
 */
package host

import android.net.Network
import app.tunnel.config.TunnelPaths
import java.net.InetAddress
import java.net.UnknownHostException
import java.time.Duration
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type

/**
 * Only A records are asked of the tunnel's DNS, and without a tunnel the JDK resolves whatever the
 * network; Android resolves on the given network, IPv6 included.
 */
@Implements(Network::class)
class ShadowNetworkLookup : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> {
        if (!ShadowVpnBuilder.isUp()) return InetAddress.getAllByName(host)
        val resolver = SimpleResolver(TunnelPaths.instance.localDnsAddress).apply {
            port = TunnelPaths.instance.localDnsPort
            timeout = Duration.ofSeconds(5)
        }
        val reply = resolver.send(Message.newQuery(Record.newRecord(Name.fromString("$host."), Type.A, DClass.IN)))
        val addresses = reply.getSection(Section.ANSWER).filterIsInstance<ARecord>().map { InetAddress.getByAddress(host, it.address.address) }
        if (addresses.isEmpty()) throw UnknownHostException(host)
        answered += addresses
        return addresses.toTypedArray()
    }

    companion object {
        /** Every address a lookup through the tunnel's DNS gave. */
        val answered = java.util.concurrent.CopyOnWriteArrayList<InetAddress>()
    }
}
