/*
 * Builds a log line from the city name and its first server's id. A missing or empty servers list
 * prints null, for example "Paris-null start test speed".
 */
package app.connection.servers

import com.miderex.sdk.connection.model.CityWithOneServerVo
import kotlin.jvm.internal.Ref

class StartSpeedTestMessage(
    private val cityWithOneServerVo: CityWithOneServerVo,
    private val timeLeft: Ref.LongRef,
    private val available: Ref.BooleanRef,
    private val pair: Pair<*, *>
) : () -> String {
    override fun invoke(): String {
        return cityWithOneServerVo.cityName + "-" + cityWithOneServerVo.servers?.let {
            it.firstOrNull()
        }?.serverId + " start test speed"
    }
}
