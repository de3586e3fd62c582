/*
 * Tests of device facts: the common query parameters on API calls and the stability of the unique
 * id, the network that the monitor posts as networks come and go, and the parsing of a stored
 * install referrer. The network test calls the registered monitor's callbacks by hand with two
 * fake networks, and runs the main looper so that the posted values arrive.
 */
package app.device.info

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.net.monitor.NetworkMonitor
import app.connection.servers.InstallReferrerRepository
import app.connection.servers.SettingsStore
import app.net.api.VpnManager
import host.HostRunner
import host.backend.Backend
import com.miderex.sdk.net.NetworkRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(HostRunner::class)
class DeviceFactsTest {
    @Test
    fun apiRequestsCarryTheDeviceFactsAndTheIdStays() {
        // Clears the saved update time so the call goes to the backend and its query can be
        // checked.
        app.memory.data.DeviceInfo.getInstance().getPreferences().edit().remove("cacheAllServersUpdateTime2").commit()
        runBlocking { VpnManager.apiGetServers() }
        val id = DeviceInfo.getUniqueId()
        // The query is split on & and matched as whole name=value pairs, so parameter order does
        // not matter.
        assertTrue(Backend.received.filter { it.path.endsWith("/pa/v3/dist") }
            .any { it.query!!.split('&').containsAll(listOf("uuid=$id", "locale=en_US", "pkg=com.fast.vpn.lightspeed")) })
        assertEquals(id, SettingsStore.INSTANCE.uuid)
        // The id starts with its source: 2 for a random one, as neither advertising id nor
        // android id is there.
        assertTrue(id.startsWith("2"))
    }

    @Test
    fun losingTheCurrentNetworkPostsTheOneLeft() {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val network = NetworkRepository.getInstance().network
        // single fails the test unless exactly one NetworkMonitor is registered.
        val monitor = connectivity.networkCallbacks.filterIsInstance<NetworkMonitor>().single()
        val (wifi, cellular) = listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR).mapIndexed { i, transport ->
            ShadowNetwork.newInstance(100 + i).also {
                connectivity.setNetworkCapabilities(it, ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addTransportType(transport) })
            }
        }
        monitor.onAvailable(wifi)
        monitor.onAvailable(cellular)
        shadowOf(Looper.getMainLooper()).idle()
        // With both networks up, wifi is the one posted.
        assertEquals(wifi, network.value)
        monitor.onLost(wifi)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(cellular, network.value)
    }

    @Test
    fun storedInstallReferrerIsParsedAndAMissingOneGivesNothing() {
        val repository = InstallReferrerRepository.getInstance()
        repository.getInstallReferrer(RuntimeEnvironment.getApplication())
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // With no referrer stored yet, no params are posted.
        assertNull(repository.referrerParams.value)

        // The part broken has no equals sign and is dropped, which leaves only the two pairs.
        SettingsStore.INSTANCE.installReferrer = "utm_source=ads&utm_medium=cpc&broken"
        repository.getInstallReferrer(RuntimeEnvironment.getApplication())
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(hashMapOf("utm_source" to "ads", "utm_medium" to "cpc"), repository.referrerParams.value)
    }
}
