/*
 * Tests how a connection picks and decodes its proxy from the served list, and that a ping with no
 * network outside the tunnel fails without crashing. The first test selects a city by name and
 * checks the decoded endpoint fields. The second swaps the default uncaught-exception handler to
 * collect errors thrown on other threads.
 */
package app.connection.servers

import app.net.api.VpnManager
import host.HostRunner
import kotlinx.coroutines.runBlocking
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.SocketException
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(HostRunner::class)
class ServerChoiceTest {
    @Test
    fun connectTakesTheLastCityAndDecodesItsConf() = runBlocking {
        VpnManager.apiGetServers()
        SettingsStore.INSTANCE.userSelectServer = SettingsStore.INSTANCE.allServers2.normalServers.first { it.cityName == "Amsterdam" }

        // await yields a nullable pair, and !! makes a missing result fail the test at once.
        val (proxy, city) = ConnectionRepository.instance.connectingAsync().await()!!
        assertEquals("Amsterdam", city.cityName)
        assertEquals("nl-1", proxy.name)
        assertEquals("127.0.0.1", proxy.host)
        assertEquals(18388, proxy.port)
        assertEquals("aes-256-gcm", proxy.method)
    }

    @Test
    fun withNoNetworkOutsideTheTunnelAPingFailsWithoutACrash() = runBlocking {
        VpnManager.apiGetServers()
        val proxy = ConnectionRepository.instance.connectingAsync().await()!!.first
        val crashes = CopyOnWriteArrayList<Throwable>()
        // The previous handler is kept so that finally can restore it; otherwise later tests would
        // run with this collector.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
            // With no network left outside the tunnel to bind the socket to, it does not connect.
            assertTrue(ProxyChecker.instance.check(proxy, false) < 0)
            // Gives background threads time to throw before the collected crashes are checked.
            Thread.sleep(500)
            assertEquals(emptyList<Throwable>(), crashes.filterIsInstance<SocketException>())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
