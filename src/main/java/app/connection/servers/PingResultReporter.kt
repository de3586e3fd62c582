/*
 * Reports the outcome of one ping test. It logs the city, the proxy host, the availability flag
 * and the remaining time. It then notifies the repository's connection listener of a server error
 * when the server was unavailable or no time remained. The triple must hold a nullable Proxy, a
 * CityWithOneServerVo and a ServersList.Server, in that order. The Ref holders are read only when
 * report runs, so it sees the values set before that call.
 */
package app.connection.servers

import app.net.api.server.Server
import app.tunnel.util.DebugLog
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import kotlin.jvm.internal.Ref

class PingResultReporter(
    private val timeLeft: Ref.LongRef,
    private val repository: ConnectionRepository,
    private val available: Ref.BooleanRef,
    private val triple: Triple<Any?, Any?, Any?>
) {
    /**
     * Any other element types in the triple make the casts throw ClassCastException. Only the
     * Proxy cast accepts null, which logs the host as "null".
     */
    fun report() {
        DebugLog.logMessage(ConnectionRepository.TAG) {
            "ping3 " + (triple.second as CityWithOneServerVo).cityName + "-${(triple.first as Proxy?)?.host} result available=${available.element} time left=${timeLeft.element}"
        }
        // An unavailable server is reported with code 2, and this check runs first. When no
        // listener is set, the safe call skips the notification.
        if (!available.element) {
            val listener = repository.connectionListener
            listener?.onServerError(
                Server(
                    (triple.second as CityWithOneServerVo).cityId,
                    (triple.second as CityWithOneServerVo).cityName,
                    (triple.second as CityWithOneServerVo).nation,
                    (triple.second as CityWithOneServerVo).abbreviation,
                    (triple.second as CityWithOneServerVo).isPremium,
                    (triple.third as ServersList.Server).serverId,
                    (triple.third as ServersList.Server).config,
                    (triple.third as ServersList.Server).rating
                ),
                2
            )
        } else if (timeLeft.element <= 0L) {
            // An available server with timeLeft zero or negative, for example 0, is reported with
            // the same code 2; otherwise nothing is reported.
            val listener = repository.connectionListener
            listener?.onServerError(
                Server(
                    (triple.second as CityWithOneServerVo).cityId,
                    (triple.second as CityWithOneServerVo).cityName,
                    (triple.second as CityWithOneServerVo).nation,
                    (triple.second as CityWithOneServerVo).abbreviation,
                    (triple.second as CityWithOneServerVo).isPremium,
                    (triple.third as ServersList.Server).serverId,
                    (triple.third as ServersList.Server).config,
                    (triple.third as ServersList.Server).rating
                ),
                2
            )
        }
    }
}
