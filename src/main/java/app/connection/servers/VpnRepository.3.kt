package app.connection.servers

import app.net.api.VpnEventListener
import app.net.api.server.Server
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

class VpnRepository {
    class StartVpnServiceCoroutine(private val repository: VpnRepository) {
        /**
         * The text is built only when invoked, using the Proxy's toString, e.g. "Paris's proxy
         * server is=" followed by that text.
         */
        class ProxyServerMessage(private val data: Pair<Proxy, CityWithOneServerVo>) : () -> Any? {
            override fun invoke() = data.second.cityName + "'s proxy server is=" + data.first
        }

        class SaveConnectionInfoCoroutine(private val data: Pair<Proxy, CityWithOneServerVo>) {
            fun saveConnectionInfo() {
                // The proxy is stored before the city, so a reader between the two calls can see
                // the new proxy with the old city.
                ConnectionInfoStore.updateProxy(data.first)
                ConnectionInfoStore.updateCity(data.second)
            }
        }

        /**
         * These log objects return fixed text only when invoked.
         */
        object StartVpnFailLog : () -> Any? {
            override fun invoke(): Any? = "start vpn service fail"
        }

        object StartVpnSuccessLog : () -> Any? {
            override fun invoke(): Any? = "start vpn service success"
        }

        object StartVpnResultLog : () -> Any? {
            override fun invoke(): Any? = "start vpn result is success"
        }

        object StartVpnStartLog : () -> Any? {
            override fun invoke(): Any? = "startVpnServiceFromAnyWhere start"
        }

        object VpnStatusListenerLog : () -> Any? {
            override fun invoke(): Any? = "startVpnServiceFromAnyWhere vpn status listener registered"
        }

        object VpnPrepareStartLog : () -> Any? {
            override fun invoke(): Any? = "VpnService.prepare(context) start receiving result"
        }

        /** VpnService.prepare(context)的结果 **/
        class VpnPrepareResultLog(private val result: Boolean) : () -> Any? {
            override fun invoke(): Any? = "VpnService.prepare(context) result=$result"
        }

        object VpnPreparedLog : () -> Any? {
            override fun invoke(): Any? = "VpnService has prepared"
        }

        /** replaceOtherVpn失败的日志 **/
        object ReplaceOtherVpnFailLog : () -> Any? {
            override fun invoke(): Any? = "replace other vpn fail"
        }

        /** replaceOtherVpn成功的日志1 **/
        object ReplaceOtherVpnSuccessLog : () -> Any? {
            override fun invoke(): Any? = "replace other vpn success"
        }

        /** replaceOtherVpn成功的日志2 **/
        object ReplaceOtherVpnSuccess2Log : () -> Any? {
            override fun invoke(): Any? = "replace other vpn success2"
        }

        /** 获取vpn列表失败日志 **/
        object FetchVpnServersFailLog : () -> Any? {
            override fun invoke(): Any? = "fetch vpn servers fail"
        }

        /**
         * Inner so it can reach the enclosing repository's disconnectingFlowInstance; the result
         * is whatever receive returns.
         */
        inner class ReplaceResultCoroutine {
            suspend fun replaceResult(): Any? {
                return repository.disconnectingFlowInstance.receive()
            }
        }

        /**
         * Reads connectedFlowInstance of the enclosing repository the same way.
         */
        inner class StartVpnServiceResultCoroutine {
            suspend fun startVpnServiceResult(): Any? {
                return repository.connectedFlowInstance.receive()
            }
        }

        inner class NotifyServerSelectedCoroutine(private val data: Pair<Proxy, CityWithOneServerVo>) {
            fun notifyServerSelected() {
                val server: CityWithOneServerVo =
                    data.second
                val cityId: Int =
                    server.cityId
                val location = server.cityName
                val country = server.nation
                val state = server.abbreviation
                val isPremium = server.isPremium
                // Only the first server of the city is reported; when servers is null or empty,
                // serverId becomes -1 and ping and signal stay null.
                val serverDetails: ServersList.Server? =
                    server.servers?.firstOrNull()
                val serverId: Int =
                    serverDetails?.serverId ?: -1
                val ping = serverDetails?.config
                val signal = serverDetails?.rating
                // A new Server is built for each registered listener, all with the same values;
                // with no listeners nothing is built.
                repository.listeners.forEach { listener: VpnEventListener ->
                    listener.onServerSelected(
                        Server(
                            cityId,
                            location,
                            country,
                            state,
                            isPremium,
                            serverId,
                            ping,
                            signal
                        )
                    )
                }
            }
        }
    }
}
