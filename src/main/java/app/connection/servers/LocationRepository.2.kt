package app.connection.servers

import app.memory.data.DeviceInfo
import app.tunnel.util.AppDirectories
import app.connection.tunnel.util.logMessageWithError
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.net.NetworkRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select

internal class LocationRepository internal constructor() {

    internal inner class StartUpdatingJob {

        private inner class UpdateServersCoroutine constructor(val startTime: Long) : suspend (CoroutineScope) -> AllServers2? {
            var error: Exception? = null

            private var fetchFailed = false
            private var retryFailed = false

            override suspend fun invoke(scope: CoroutineScope): AllServers2? {
                retryFailed = false
                fetchFailed = false
                error = null

                // Both sources start lazily; the first one to deliver a result wins.
                select<AllServers2?> {
                    listOf(
                        scope.async(
                            start = CoroutineStart.LAZY,
                            block = FetchServersRetry(
                                updateServersCoroutine = this@UpdateServersCoroutine,
                                scope = scope,
                                retryFailedFlag = this@UpdateServersCoroutine::retryFailed,
                                fetchFailedFlag = this@UpdateServersCoroutine::fetchFailed
                            )
                        ),
                        scope.async(start = CoroutineStart.LAZY) {
                            var proxy: Proxy? = null
                            try {
                                ConnectionRepository.getInstance().pickServer()?.let { proxy2 ->
                                    proxy = proxy2
                                    cache.fetch(location = "http://" + proxy2.ip + ":800/" + AppDirectories.fileName(DeviceInfo.getInstance().realContext.getPackageName()) + ".json").let { allServers2 ->
                                        allServers2?.getMcc()?.let { mcc ->
                                            SettingsStore.setLastMccList(mcc)
                                        }

                                        if (AllServers2.isValid(allServers2)) {
                                            return@async allServers2
                                        }
                                    }

                                    throw IllegalArgumentException("data list is empty")
                                } ?: throw IllegalArgumentException("no interface server can be found")

                            } catch (exception: Exception) {
                                if (NetworkRepository.isDebug()) {
                                    logMessageWithError(
                                        tag = LocationRepository.TAG,
                                        messageFactory = {
                                            "http://" + proxy?.ip + ":800/" + AppDirectories.fileName(DeviceInfo.getInstance().realContext.getPackageName()) + ".json error"
                                        },
                                        throwable = exception
                                    )
                                }

                                fetchFailed = true

                                // While the other source is still running, hold back until 15 s have passed since the start.
                                if (!retryFailed) {
                                    delay(timeMillis = 15000L - maxOf(System.currentTimeMillis() - startTime, 0L).coerceIn(0L..15000L))
                                }

                                error = exception
                            }

                            null
                        }
                    ).forEach { deferred -> deferred.onAwait { it } }
                }?.let { allServers2 -> return allServers2 }

                error?.let { exception -> throw exception }

                return null
            }
        }

        private class StaleServersLog(private val server: AllServers2?) : Function0<String> {
            override fun invoke(): String {
                return "half day fresh AllServers2 get=" + server
            }
        }

        @Suppress("unused")
        private class ServersErrorLog(private val error: Exception) : Function0<String> {
            override fun invoke(): String {
                return "AllServers get error e=" + error.message
            }
        }
    }
}
