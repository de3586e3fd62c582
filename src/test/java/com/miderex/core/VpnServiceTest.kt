/*
 * Runs VpnAppService directly under HostRunner. connect() fetches a proxy through VpnManager and
 * ConnectionRepository, sends it with the CONNECT action, binds to register the callback and waits
 * for the running state. The callback adds reportTrafficTotal values to totals and the direction
 * argument of reportTraffic to finals; copy-on-write lists let the test thread read them while
 * other threads add. The tests read each tun the service built from ShadowVpnBuilder, count the
 * running child programs and send traffic and DNS queries to the local ports named by TunnelPaths.
 */
package com.miderex.core

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import app.connection.servers.ConnectionRepository
import app.connection.vpn.VpnServiceBinder
import app.net.api.VpnManager
import app.tunnel.config.TunnelPaths
import app.vpn.ipc.VpnCallback
import com.free.vpn.shoora.VpnAppService
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.core.analyse.Traffic
import host.Download
import host.HostRunner
import host.ShadowNetworkLookup
import host.ShadowServiceHost
import host.ShadowVpnBuilder
import host.backend.DnsAnswerer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(HostRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val totals = CopyOnWriteArrayList<Traffic>()
    private val finals = CopyOnWriteArrayList<Int>()
    private val callback = object : VpnCallback.Stub() {
        override fun reportTraffic(traffic: Traffic?, proxy: Proxy?, direction: Int, length: Long) { finals += direction }
        override fun reportTrafficTotal(traffic: Traffic, proxy: Proxy?, latency: Long) { totals += traffic }
        override fun reportRealTimeTraffic(traffic: Traffic?, rawTraffic: RealTimeTrafficLog?, time: Long, direction: Int) {}
        override fun onStateChanged(state: Int) {}
        override fun onMessage(message: String?) {}
    }

    /**
     * Each command targets VpnAppService with the service's action prefix plus the given word, so
     * "CONNECT" gives ...VPN_SERVICE_ACTION_CONNECT.
     */
    private fun command(action: String) = Intent(app, VpnAppService::class.java).setAction("com.miderex.core.VPN_SERVICE_ACTION_$action")

    /**
     * tries is a count of 50 ms rounds: the default of 200 is about 10 s, and the DNS guard test
     * passes 600 and 400 for its longer timers.
     */
    private fun waitFor(tries: Int = 200, condition: () -> Boolean) {
        repeat(tries) {
            if (condition()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue("timed out", condition())
    }

    /** This app's programs named [name] that are running (their arguments name its folder). */
    private fun ourProcesses(name: String) = ProcessHandle.current().descendants()
        .filter { p -> p.info().commandLine().orElse("").let { it.contains(name) && it.contains(app.noBackupFilesDir.path) } }.count()

    private fun connect(): BaseVpnService {
        val proxy = runBlocking {
            VpnManager.apiGetServers()
            ConnectionRepository.instance.connectingAsync().await()!!.first
        }
        app.startService(command("CONNECT").putParcelableArrayListExtra("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST", arrayListOf(proxy)))
        // startService only queues the start; idle() lets it go through before the service is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val service = ShadowServiceHost.service(VpnAppService::class.java)!!
        // The BIND action returns the binder through which the callback is registered.
        VpnServiceBinder.Stub.asInterface(service.onBind(command("BIND")))!!.registerCallback(callback)
        waitFor { service.runningState == 2 }
        return service
    }

    @Test
    fun connectEstablishesTheTunAndStartsTheProxies() {
        connect()
        val tun = ShadowVpnBuilder.established.last()
        // The tun must use an MTU of 1500 and route all traffic, seen as a route with prefix
        // length 0.
        assertEquals(1500, tun.mtu)
        assertTrue(tun.routes.any { it.destination.prefixLength == 0 })
        // Exactly one copy of each of the two native programs must be running.
        waitFor { ourProcesses("libabcd.so") == 1L && ourProcesses("libbcde.so") == 1L }
    }

    @Test
    fun disconnectStopsEveryProgramAndReportsTheSessionWithItsReason() {
        val service = connect()
        app.startService(command("DISCONNECT").putExtra("com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE", 5))
        // The disconnect type 5 sent with the command must come back as the direction argument of
        // a reportTraffic call.
        waitFor { service.runningState == 0 && finals.contains(5) }
        waitFor { !ShadowVpnBuilder.isUp() }
        waitFor { ourProcesses("libabcd.so") == 0L && ourProcesses("libbcde.so") == 0L }
    }

    @Test
    fun changedSettingsEstablishTheTunAgainWithTheNewBypassList() {
        connect()
        // As a user would, some time after the connection is up (tun2socks has its descriptor).
        waitFor { totals.isNotEmpty() }
        // Installed first, so the new bypass list names an app that exists.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.bypass" })
        val before = ShadowVpnBuilder.established.size
        app.startService(command("CHANGE_VPN_SETTINGS")
            .putStringArrayListExtra("com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS", arrayListOf("com.example.bypass")))
        // Changed settings build a new tun, so the count of established tuns grows.
        waitFor { ShadowVpnBuilder.established.size > before }
        assertTrue(ShadowVpnBuilder.established.last().disallowedApplications.contains("com.example.bypass"))
    }

    @Test
    fun trafficThroughTheProxyReachesTheClientsTotalsAndLocalDnsAnswersThroughIt() {
        connect()
        assertEquals(300_000, Download.throughProxy(300_000))
        // Waits for a total with at least the 300 000 bytes received and some bytes sent.
        waitFor { totals.any { it.rxTotal >= 300_000 && it.txTotal > 0 } }
        val asked = DnsAnswerer.answered
        // The resolver talks straight to the app's local DNS address and port.
        val resolver = SimpleResolver(TunnelPaths.instance.localDnsAddress).apply { port = TunnelPaths.instance.localDnsPort }
        val query = Message.newQuery(Record.newRecord(Name.fromString("vpn-check.example."), Type.A, DClass.IN))
        assertEquals("10.1.2.3", (resolver.send(query).getSection(Section.ANSWER).single() as ARecord).address.hostAddress)
        // The first query must reach DnsAnswerer, seen as its answered count rising.
        assertTrue(DnsAnswerer.answered > asked)
        // Asked again, the answer comes from the cache, once.
        val answered = DnsAnswerer.answered
        assertEquals("10.1.2.3", (resolver.send(query).getSection(Section.ANSWER).single() as ARecord).address.hostAddress)
        assertEquals(answered, DnsAnswerer.answered)
    }

    @Test
    fun dnsGuardFindsTheProbeAnswerThroughTheTunnelAndRestartsTheVpnWhenTheLocalDnsServerIsGone() {
        val service = connect()
        val before = ShadowVpnBuilder.established.size
        // The guard's first round comes 20 s after the connection, the next ones every 10 s.
        waitFor(600) { ShadowNetworkLookup.answered.any { it.hostAddress == "172.19.0.3" } }
        // Once the probe answer is found, the guard must not have rebuilt the tun.
        assertEquals(before, ShadowVpnBuilder.established.size)
        // With the local DNS server stopped, a later guard round must restart the VPN, seen as a
        // new established tun.
        runBlocking { service.localDnsServer!!.stop(this) }
        waitFor(400) { ShadowVpnBuilder.established.size > before }
    }
}
