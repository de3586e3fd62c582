/*
 * Fetches a proxy's status.json over plain HTTP and turns any exception into a null result. On
 * success it reports the request duration to BuryingPoint. On failure it reports the server id and
 * the exception, and sets the shared connected flag from network availability.
 */
package app.connection.servers

import app.connection.service.ConnectionService
import retrofit2.Response
import app.analysis.BuryingPoint
import app.tunnel.util.DebugLog
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.net.NetworkRepository
import kotlin.jvm.internal.Ref

class ProxyStatusFetcher(
    private val proxy: Proxy,
    private val connected: Ref.BooleanRef,
    private val repository: ConnectionRepository,
    private val connectedCopy: Ref.BooleanRef,
    private val servers: Triple<Any?, Any?, Any?>
) {
    suspend fun fetchStatus(): Response<ConnectionService.ProxyStatus>? {
        return try {
            val statusUrl = "http://${proxy.host}:800/status.json"
            val start = System.currentTimeMillis()
            repository.localStore.getStatus(statusUrl).also { BuryingPoint.INSTANCE.testGoogleSuccess(System.currentTimeMillis() - start) }
        } catch (e: Exception) {
            BuryingPoint.INSTANCE.vpsId((servers.third as ServersList.Server).serverId)
            BuryingPoint.INSTANCE.testGoogleError(e)
            // connected becomes true only when the network is unavailable, so the error is logged
            // only while the network is up.
            connected.element = !NetworkRepository.isNetworkAvailable()
            if (!connected.element) {
                DebugLog.logError(ConnectionRepository.TAG, e)
            }
            null
        }
    }
}
