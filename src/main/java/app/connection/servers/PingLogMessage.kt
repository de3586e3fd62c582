/*
 * Defers building a ping log line: the object is a function that returns the text, so the string
 * work and the clock reads happen only when something invokes it.
 */
package app.connection.servers

import app.connection.service.ConnectionService
import retrofit2.Response
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import kotlin.jvm.internal.Ref

class PingLogMessage(
    private val pingResult: Response<ConnectionService.ProxyStatus>?,
    private val durationMs: Long,
    private val ping3StartMs: Long,
    private val proxy: Proxy?,
    private val startMs: Long,
    private val availableRef: Ref.BooleanRef,
    private val timeLeftRef: Ref.LongRef,
    private val ping3Total: Long,
    private val availableRef1: Ref.BooleanRef,
    private val repository: ConnectionRepository,
    private val availableRef2: Ref.BooleanRef,
    private val triple: Triple<Any?, Any?, Any?>
) : () -> String {
    /**
     * Both durations are measured when the message is built, not when this object is created.
     * triple.second must be a CityWithOneServerVo, and a null proxy prints "null" as the host.
     */
    override fun invoke(): String {
        // The host and the city come from triple, not from the proxy field. Example: durationMs
        // 120, ping3StartMs 1,000 and startMs 400, with the clock at 1,500, end the text with "in
        // 120ms ,ping3 in 500ms ,total=1100ms".
        return (triple.second as CityWithOneServerVo).cityName + "-${(triple.first as Proxy?)?.host} received $pingResult in ${durationMs}ms ,ping3 in ${System.currentTimeMillis() - ping3StartMs}" +
                "ms ,total=${System.currentTimeMillis() - startMs}"
    }
}
