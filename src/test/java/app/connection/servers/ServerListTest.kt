/*
 * Tests where the server list comes from as the test backend's API and proxies go down: first the
 * cached list, then a proxy's copy, then built-in data. cities flattens normal and premium servers
 * into city names, and dropCache deletes the saved list and its update time. The After hook turns
 * both backend switches back on, so later tests start with everything up.
 */
package app.connection.servers

import app.memory.data.DeviceInfo
import app.net.api.VpnManager
import host.HostRunner
import host.backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class ServerListTest {
    private val served = listOf("Frankfurt", "Amsterdam", "Tokyo")

    private fun cities(): List<String?> = runBlocking { VpnManager.apiGetServers() }
        .let { list -> (list?.normalServers.orEmpty() + list?.premiumServers.orEmpty()).map { it.cityName } }

    private fun dropCache() {
        DeviceInfo.getInstance().getPreferences().edit().remove("allServers2").remove("cacheAllServersUpdateTime2").commit()
    }

    @After
    fun backendUp() {
        Backend.apiUp = true
        Backend.proxiesUp = true
    }

    @Test
    fun servedListIsKeptForHalfAnHour() {
        assertEquals(served, cities())
        Backend.apiUp = false
        Backend.proxiesUp = false
        // With everything down, the second call still returns the list, from what the first call
        // cached.
        assertEquals(served, cities())
    }

    @Test
    fun withTheApiDownTheListComesFromAProxyThenFromTheBuiltInData() {
        cities()
        // The app's own refresh at start has saved its list by then, so it can't race the drop.
        Thread.sleep(1000)
        dropCache()
        Backend.apiUp = false
        Backend.received.clear()
        assertEquals(served, cities())
        assertTrue(Backend.received.any { it.path.endsWith(".json") })

        dropCache()
        Backend.proxiesUp = false
        assertEquals(listOf("Singapore"), cities())
    }
}
