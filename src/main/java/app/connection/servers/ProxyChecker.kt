package app.connection.servers

import app.tunnel.util.DebugLog
import app.connection.service.ConnectionService
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select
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
            return Injection.singleton(ConnectionService::class.java)
        }
    }

    // Returns the connect latency in ms, -1 if the network was offline, -3 on failure or timeout
    private suspend fun connectLoop(
        proxy: Proxy,
        timeout: Long,
        startTime: Long
    ): Int {
        var result = -3
        // Each failed attempt is retried until a connect succeeds or the time budget, which is
        // measured from the caller's start time, runs out.
        while (System.currentTimeMillis() - startTime < timeout && result < 0) {
            val socketStartTime = System.currentTimeMillis()

            val socket = ProtectedSocketFactory.createSocket(false)
            result = try {
                // The connect timeout is the time left in the budget, capped at 2000 ms and kept
                // at least 1, because Socket.connect treats 0 as no timeout. For example, with a
                // 5000 ms timeout and 3500 ms already used, it waits 1500 ms.
                socket.connect(
                    InetSocketAddress(proxy.host, proxy.port),
                    minOf((timeout - (System.currentTimeMillis() - startTime)).toInt(), 2000).coerceAtLeast(1)
                )

                val latency = (System.currentTimeMillis() - socketStartTime).toInt()
                latency

            } catch (e: Exception) {
                if (NetworkRepository.isNetworkAvailable()) {
                    DebugLog.logError(TAG, e)
                    -3
                } else {
                    // When offline, the loop waits 2000 ms and then retries, because -1 still
                    // keeps the loop running.
                    delay(2000)
                    -1
                }
            } finally {
                // A fresh socket is made and closed on every attempt, whether it succeeded or not.
                socket.closeQuietly()
            }
        }
        return result
    }

    /**
     * The proxy's connect latency in ms within [TIMEOUT]; -1 offline, -2 timed out, -3 failed.
     * With [checkStatus] the proxy's status document must first say it is available.
     */
    suspend fun check(proxy: Proxy?, checkStatus: Boolean = true): Int {
        if (proxy == null) return -3
        // The start time is taken before the status request, so that request's time also counts
        // against TIMEOUT.
        val startTime = System.currentTimeMillis()
        if (checkStatus) {
            val available = try {
                // Any exception, an empty body or a status that does not say available counts as
                // unavailable.
                PingServiceProvider().getStatus("http://${proxy.host}:800/status.json").body()?.isAvailable == true
            } catch (e: Exception) {
                DebugLog.logError(TAG, e)
                false
            }
            if (!available) return -3
        }
        val attempt = GlobalScope.async { connectLoop(proxy, TIMEOUT, startTime) }
        val timer = GlobalScope.async { proxyDelay(TIMEOUT) }
        // Whichever finishes first wins: the loop's result, or -2 from the timer after TIMEOUT.
        return select<Int> {
            attempt.onAwait { it }
            timer.onAwait { it }
        }.also {
            // The losing job is cancelled, since a GlobalScope job would otherwise keep running.
            attempt.cancel()
            timer.cancel()
        }
    }

    private suspend fun pingCoroutine(limit: Int): Int {
        return limit
    }

    private suspend fun proxyDelay(limit: Long): Int {
        delay(limit)
        return -2
    }

    private fun proxyTimingMessage(proxy: Proxy?, elapsed: Ref.IntRef): String {
        return "proxy:${proxy?.host} -> ${elapsed.element}ms"
    }

    companion object {
        private const val TAG = "ProxyChecker"
        private const val TIMEOUT = 5000L

        /**
         * A shared instance; ProxyChecker holds no mutable state.
         */
        val instance = ProxyChecker()
    }
}
