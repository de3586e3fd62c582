package app.connection.servers

import android.content.Context
import app.net.api.VpnManager2
import app.tunnel.util.DebugLog
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class ConnectionRepository {

    /**
     * Completes with the proxy decoded from the city's first server paired with that server, or
     * null when that server is missing or marked unavailable, both parse attempts fail, or the
     * proxy is expired or disabled.
     */
    fun getAvailableProxyAsync(
        context: Context,
        vo: CityWithOneServerVo
    ): Deferred<Pair<Proxy, ServersList.Server>?> = GlobalScope.async {
        // An unavailable first candidate means there is nothing to try
        val server: ServersList.Server =
            (if (vo.servers?.firstOrNull()?.isUnavailable != true) vo.servers?.firstOrNull() else null)
                ?: return@async null
        var decoded: String? = MemoryDataProvider.SyncAESEncrypt.instance
            .decodeAsync(context, server.config?.trim(), null).await()
        DebugLog.logMessage(TAG) { "$decoded" }
        val start = System.currentTimeMillis()
        val proxy = try {
            MemoryDataProvider.instance.getGson.fromJson(decoded, Proxy::class.java)
        } catch (e: Exception) {
            VpnManager2.instance.connectingListener?.reportUsage(
                "decode candidate server error=${e.message}", System.currentTimeMillis() - start
            )
            DebugLog.logError(TAG, e)
            // Decodes and parses once more after a failure; a second failure gives null rather
            // than throwing.
            try {
                decoded = MemoryDataProvider.SyncAESEncrypt.instance
                    .decodeAsync(context, server.config?.trim(), null).await()
                MemoryDataProvider.instance.getGson.fromJson(decoded, Proxy::class.java)
            } catch (e2: Exception) {
                DebugLog.logError(VpnRepository.TAG, e2)
                null
            }
        }
        if (proxy != null) {
            VpnManager2.instance.connectingListener?.reportUsage(
                "decode candidate server to proxy=${vo.servers?.firstOrNull()?.serverId}",
                System.currentTimeMillis() - start
            )
        }
        proxy?.abbreviation = vo.abbreviation
        // Marking the server unavailable makes later calls with the same vo return null before
        // decoding.
        if (proxy?.isExpired == true || proxy?.isDisabled == true) {
            server.isUnavailable = true
            return@async null
        }
        proxy?.let { Pair(it, server) }
    }

}
