/*
 * Host stand-in for the tun device (Robolectric shadow of VpnService.Builder): establish() keeps
 * the configuration the app built (addresses, routes, DNS, MTU, disallowed apps) and returns a
 * real descriptor, of a file standing for the tun interface. Addresses given as text are parsed
 * here, as the framework's parser is Android's own libcore, and apps to keep out are checked
 * against the installed packages here, as the framework asks the system's package service.
 */
package host

import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers

/**
 * establish() always gives a descriptor here; Android's returns null when the app is not prepared.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        config.disallowedApplications = (config.disallowedApplications ?: ArrayList()).apply { add(packageName) }
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        config.addresses = ArrayList(ReflectionHelpers.getField<List<LinkAddress>>(builder, "mAddresses"))
        config.routes = ArrayList(ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes"))
        established += config
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE).also { tuns += it }
    }

    companion object {
        /** Every configuration established, oldest first. */
        val established = ArrayList<VpnConfig>()
        private val tuns = java.util.concurrent.CopyOnWriteArrayList<ParcelFileDescriptor>()

        /** Whether an interface is up: a descriptor establish() gave is still open. */
        fun isUp() = tuns.any { it.fileDescriptor.valid() }

        @Resetter
        @JvmStatic
        fun forget() {
            established.clear()
            tuns.clear()
        }
    }
}
