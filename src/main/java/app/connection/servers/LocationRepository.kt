package app.connection.servers

import app.memory.data.Memory
import app.tunnel.util.DebugLog
import app.connection.tunnel.util.NameEncoder
import com.google.gson.reflect.TypeToken
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.net.NetworkRepository
import common.log.messages.FetchFailedLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class LocationRepository {

    object StartCacheLog : () -> String {
        override fun invoke() = "start get all servers from cache"
    }

    object LocalErrorLog : () -> String {
        override fun invoke() = "get local all server error"
    }

    class FirebaseDecodeLog(private val decoded: String) : () -> String {
        override fun invoke() = "从firebase上获取所有服务器列表 decode=$decoded"
    }

    object StartNetLog : () -> String {
        override fun invoke() = "start get all servers from net"
    }

    class AgainErrorLog(private val e: Exception) : () -> String {
        override fun invoke() = "AllServers get error again e=${e.message}"
    }

    object SaveNetLog : () -> String {
        override fun invoke() = "save all servers from net"
    }

    class FetchErrorLog(private val serverRef: Ref.ObjectRef<Proxy?>) : () -> String {
        override fun invoke(): String {
            val packageName = Memory.getInstance().context().packageName
            return "http://${serverRef.element?.host}:800/${NameEncoder.encode(packageName)}.json error"
        }
    }

    class DecodeLocalServers(private val result: Ref.ObjectRef<AllServers2?>, private val json: String) {
        operator fun invoke() {
            result.element = ServerListCodec.gson().fromJson<AllServers2>(json, AllServersTypeToken().type)
        }
    }

    class AllServersTypeToken : TypeToken<AllServers2>()

    class ReturnAllServers {
        suspend operator fun invoke(allServers: AllServers2?): AllServers2? {
            return allServers
        }
    }

    class DecodeFirebaseServers(private val encoded: String?) {
        suspend operator fun invoke(): String? {
            val context = Memory.getInstance().context()
            return ServerListCodec.Decoder.decrypt(context, (encoded as CharSequence).trim().toString(), null).await()
        }
    }

    class FetchAllServers(
        private val repository: LocationRepository,
        private val otherDone: Ref.BooleanRef,
        private val done: Ref.BooleanRef,
        private val errorRef: Ref.ObjectRef<Exception?>,
        private val startTimeMillis: Long
    ) {
        suspend operator fun invoke(): AllServers2? {
            val serverRef = Ref.ObjectRef<Proxy?>()
            serverRef.element = null

            try {
                val selectedServer = ConnectionRepository.getInstance().selectProxy()
                if (selectedServer == null) {
                    throw IllegalArgumentException("no interface server can be found")
                }
                serverRef.element = selectedServer

                val packageName = Memory.getInstance().context().packageName
                val url = "http://" + selectedServer.host + ":800/" + NameEncoder.encode(packageName) + ".json"
                val servers = repository.serverApi.getAllServersByUrl(url)
                servers?.portMap?.let { PortRegistry.save(it) }
                if (!AllServers2.isValid(servers)) {
                    throw IllegalArgumentException("data list is empty")
                }
                return servers
            } catch (e: Exception) {
                if (NetworkRepository.isDebug()) {
                    DebugLog.e(LocationRepository.tag, FetchErrorLog(serverRef), e)
                }
                done.element = true
                // Wait out the rest of the timeout since the start unless the other fetch has finished.
                if (!otherDone.element) {
                    val timeout = repository.serverTimeoutMillis
                    val remaining = Math.min(
                        Math.max(timeout - Math.max(System.currentTimeMillis() - startTimeMillis, 0L), 0L),
                        timeout
                    )
                    delay(remaining)
                }
                errorRef.element = e
                return null
            }
        }
    }

    class FetchServersByPackage(
        private val repository: LocationRepository,
        private val errorRef: Ref.ObjectRef<Exception?>,
        private val startTimeMillis: Long,
        private val done: Ref.BooleanRef,
        private val otherDone: Ref.BooleanRef
    ) {
        suspend operator fun invoke(): AllServers2? {
            try {
                val packageName = Memory.getInstance().context().packageName
                val servers = repository.serverApi.getAllServers(packageName)
                servers?.portMap?.let { PortRegistry.save(it) }
                if (!AllServers2.isValid(servers)) {
                    throw IllegalArgumentException("data list is empty")
                }
                return servers
            } catch (e: Exception) {
                if (NetworkRepository.isDebug()) {
                    DebugLog.e(LocationRepository.tag, FetchFailedLog, e)
                }
                done.element = true
                // Wait out the rest of the 15 s window since the start unless the other fetch has finished.
                if (!otherDone.element) {
                    val remaining = Math.min(
                        Math.max(15000 - Math.max(System.currentTimeMillis() - startTimeMillis, 0L), 0L),
                        15000L
                    )
                    delay(remaining)
                }
                errorRef.element = e
                return null
            }
        }
    }
}
