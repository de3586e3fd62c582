package app.connection.servers

import app.net.api.VpnManager2
import host.HostRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class ServerChoiceTest {
    @Test
    fun connectTakesTheLastCityAndDecodesItsConf() = runBlocking {
        VpnManager2.apiGetServers()
        SettingsStore.INSTANCE.userSelectServer = SettingsStore.INSTANCE.allServers2.normalServers.first { it.cityName == "Amsterdam" }

        val (proxy, city) = ConnectionRepository.instance.connectingAsync2().await()!!
        assertEquals("Amsterdam", city.cityName)
        assertEquals("nl-1", proxy.name)
        assertEquals("127.0.0.1", proxy.host)
        assertEquals(18388, proxy.port)
        assertEquals("aes-256-gcm", proxy.method)
    }
}
