/*
 * Runs a local DNS endpoint: an IO coroutine builds a Dns2Socks5Client and starts it on the
 * tunnel's local DNS address, giving it a remote DNS server and the local SOCKS5 address. The
 * client is stored in a shared weak map keyed by this instance, so setProxy and stop can reach it
 * after start has launched. If either is called before the coroutine registers the client, it
 * finds no entry. Local lookups come back through resolver on the device network.
 */
package app.proxy

import android.content.Context
import app.dns.client.Dns2Socks5Client
import app.dns.client.DnsResolver
import app.dns.client.DnsServer
import app.dns.client.HostMap
import app.tunnel.config.TunnelPaths
import app.tunnel.util.DebugLog
import app.net.endpoint.Endpoints
import app.vpn.acl.AclConfig
import com.miderex.core.model.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.Collections
import java.util.WeakHashMap
import kotlin.coroutines.CoroutineContext

class LocalDnsServer(
    private val context: Context,
    private var proxy : Proxy,
    private val getHost: (String, String) -> List<String>?,
    private val insertHost: (String, String, List<String>) -> Unit,
    private val logHost: (String) -> Unit
) : CoroutineScope {
    companion object {
        /**
         * Synchronized because start's coroutine writes on an IO thread while setProxy and stop
         * run on other threads; weak keys let an instance that is never stopped be collected along
         * with its entry.
         */
        private val servers = Collections.synchronizedMap(WeakHashMap<LocalDnsServer, Dns2Socks5Client>())
    }

    private var job: Job? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    fun setProxy(proxy: Proxy) {
        this.proxy = proxy
        // If start has not registered a client yet, only the field changes; the client built later
        // reads this field, so it still gets the new proxy.
        servers[this]?.setProxy(proxy)
    }

    fun start() {
        job = launch {
            val dnsUri = URI(Endpoints.url("dns://8.8.4.4"))

            DebugLog.logMessage("local dns server") {
                "dns.host=${dnsUri.host} dns.port=${dnsUri.port}"
            }

            // A URI with no explicit port reports -1, so port 53 is used then.
            val dnsServer = DnsServer(dnsUri.host, if(dnsUri.port < 0) 53 else dnsUri.port)
            val localSocks5Server = InetSocketAddress(
                TunnelPaths.instance.localSocks5Address,
                TunnelPaths.instance.localSocks5Port
            )
            val customHosts = HostMap("")
            val whiteListDomainsReg =
                "(^|\\.)googleapis(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?){1,2}$"
            val mode = AclConfig.defaultMode

            val dns2socks5Client = Dns2Socks5Client(localResolver = ::resolver,
                remoteDns = dnsServer,
                socks5Server = localSocks5Server,
                hosts = customHosts,
                resolver = Regex(whiteListDomainsReg),
                proxy = proxy,
                getHost = getHost,
                insertHost = insertHost,
                logHost = logHost
            ).also {
                // Only bypass-china and modes not listed here turn verbose on; the other listed
                // modes leave the client's setting unchanged.
                when (mode) {
                    "bypass-china" -> it.verbose = true
                    "bypass-lan-china" -> {
                    }             // do nothing
                    "gfwlist" -> { }                    // do nothing
                    "custom-rules" -> {
                    }
                    "china-list" -> {
                    }
                    else -> it.verbose = true
                }
            }

            // Registered before start is called, so stop and setProxy can find the client while it
            // runs.
            servers[this@LocalDnsServer] = dns2socks5Client

            dns2socks5Client.start(
                InetSocketAddress(
                    TunnelPaths.instance.localDnsAddress,
                    TunnelPaths.instance.localDnsPort
                )
            )
        }
    }

    fun stop(scope: CoroutineScope) {
        // Read before removal, so the logged count includes this instance if it was registered.
        val size = servers.size
        servers.remove(this).apply { this?.shutdown(scope) }
        val jobRef = this@LocalDnsServer.coroutineContext[Job.Key]!!
        // Cancellation runs in the caller's scope, so stop returns without waiting for the job to
        // finish.
        scope.launch {
            job?.cancelAndJoin()
            jobRef.cancelAndJoin()
            DebugLog.logMessage("local dns server") {
                "dns2socks5client size is $size local dns server job.join() return"
            }
        }
    }

    /**
     * Passed to the client as localResolver; resolves host on the network NetworkFinder picks for
     * the context.
     */
    suspend fun resolver(host: String): Array<InetAddress>? {
        val dnsResolver = DnsResolver.instance
        val finder = NetworkFinder.find(context)
        val network = finder.network()
        return dnsResolver.resolve(network, host)
    }
}
