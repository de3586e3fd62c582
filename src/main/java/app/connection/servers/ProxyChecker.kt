package app.connection.servers

import aNAl.aNA.aNA.aNAc_2
import app.tunnel.util.DebugLog
import app.connection.servers.service.api.ConnectionService
import com.miderex.core.model.Proxy
import com.miderex.sdk.net.NetworkRepository
import com.miderex.sdk.net.okhttp.ProtectedSocketFactory
import kotlinx.coroutines.delay
import okhttp3.internal.closeQuietly
import java.net.InetSocketAddress
import kotlin.jvm.internal.Ref

class ProxyChecker {

    private object PingServiceProvider {
        operator fun invoke(): ConnectionService {
            return ServiceLocator.get(ConnectionService::class.java)
        }
    }

    // Returns the connect latency in ms, -1 if the network was offline, -3 on failure or timeout
    private suspend fun connectLoop(
        proxy: Proxy,
        timeout: Long,
        startTime: Long
    ): Int {
        // Stays -3 when the timeout has already elapsed, so no connect is attempted.
        var result = -3
        // Retries until an attempt succeeds with a non-negative latency or the time budget runs
        // out.
        while (System.currentTimeMillis() - startTime < timeout && result < 0) {
            val socketStartTime = System.currentTimeMillis()

            val socket = ProtectedSocketFactory.instance.createSocket(false)
            result = try {
                // Each attempt waits at most 2000 ms or the remaining budget; with timeout 5000
                // and 4000 elapsed, the wait is 1000 ms.
                socket.connect(
                    InetSocketAddress(proxy.host, proxy.port),
                    minOf((timeout - (System.currentTimeMillis() - startTime)).toInt(), 2000)
                )

                val latency = (System.currentTimeMillis() - socketStartTime).toInt()
                latency

            } catch (e: Exception) {
                if (NetworkRepository.isNetworkAvailable()) {
                    DebugLog.log(tag, aNAc_2.aNAd, e)
                    -3
                } else {
                    // While offline, waits before the next attempt so the loop does not spin.
                    delay(2000)
                    -1
                }
            } finally {
                socket.closeQuietly()
            }
        }
        return result
    }

    private suspend fun pingCoroutine(limit: Int): Int {
        return limit
    }

    private suspend fun proxyDelay(limit: Long): Int {
        delay(limit)
        // -2 marks an expired delay, distinct from the -1 and -3 results of connectLoop.
        return -2
    }

    private fun proxyTimingMessage(proxy: Proxy?, elapsed: Ref.IntRef): String {
        return "proxy:${proxy?.host} -> ${elapsed.element}ms"
    }
}
