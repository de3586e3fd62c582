package app.connection.servers

import app.connection.servers.cache.ServerCache
import app.memory.data.Memory
import app.memory.data.MemoryDataProvider
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.net.NetworkRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import app.tunnel.util.DebugLog
import app.analysis.BuryingPoint

class LocationRepository private constructor() {
    private val cache: ServerCache by lazy { Provider.get(ServerCache::class.java) }
    private var timeoutMillis = 10000L

    private var fetchInProgress = AtomicBoolean(false)

    suspend fun getAllServers(): AllServers2? {
        var error: Exception? = null
        val startTime = System.currentTimeMillis()

        // A fresh cache is returned without touching the network.
        if (!SettingsStore.isAllServersStale) {
            DebugLog.logMessage(TAG, StartCacheLog)
            return SettingsStore.allServers2
        }

        DebugLog.logMessage(TAG, StartNetLog)

        var data: AllServers2? = null

        try {
            val fetchStartTime = System.currentTimeMillis()
            var networkFinished = false
            var fetchFinished = false

            // the first of the three jobs to finish supplies the result
            data = select<AllServers2?> {
                listOf(
                    // timeout coroutine
                    GlobalScope.async {
                        // Polls once a second, so the timeout is rounded down to whole seconds:
                        // 10000 ms gives 10 checks, and anything under 1000 ms gives none, letting
                        // this job return null at once.
                        for(i in 0 until timeoutMillis / 1000) {
                            if(networkFinished && fetchFinished) break

                            delay(1000)
                        }

                        // A failure already recorded by the network job is kept; the timeout error
                        // is only the fallback.
                        if(error == null) {
                            error = CancellationException("fetch servers exceed 10s")
                        }

                        null
                    },
                    GlobalScope.async {
                        try {
                            // 调用接口
                            val result = cache.fetchServers(Memory.getInstance().context().packageName)

                            // 记录MCC
                            result?.mcc?.let { SettingsStore.lastMccList = it }
                            // 判空
                            if (!AllServers2.isValid(result)) {
                                // An invalid result is thrown so it takes the same failure path as
                                // a network exception.
                                throw IllegalArgumentException("data list is empty")
                            }

                            result
                        } catch (e: Exception) {
                            if(NetworkRepository.logEnabled) {
                                DebugLog.logMessageWithError(TAG, FetchFailLog, e)
                            }

                            networkFinished = true

                            // waitting fetch job
                            if(!fetchFinished) {
                                // Clamped at zero so a clock moving backwards cannot give a
                                // negative elapsed time.
                                val passTime = Math.max(System.currentTimeMillis() - fetchStartTime, 0L)
                                val remainingTime = Math.max(timeoutMillis - passTime, 0L)
                                delay(Math.min(remainingTime, timeoutMillis))
                            }

                            error = e

                            null
                        }
                    },
                    GlobalScope.async {
                        FetchAllServers(this@LocationRepository, fetchStartTime)
                    }
                ).forEach { deferred ->
                    deferred.onAwait { it }
                }
            }
        } catch (e: Exception) {
            error = e
            DebugLog.logMessage(TAG, FetchErrorLog(e))
        }

        BuryingPoint.apiCallResult(
            "/pa/v3/dist",
            VpnRepository.instance.isConnected,
            if(data != null) data else error,
            System.currentTimeMillis() - startTime
        )

        // 联网成功后，更新缓存
        if (AllServers2.isValid(data)) {
            // Only a valid list overwrites the stored one; on failure the previous list is
            // returned, which may be null.
            SettingsStore.allServers2 = data
            DebugLog.logMessage(TAG, SaveNetLog)
        } else {
            data = SettingsStore.allServers2
        }

        return data
    }

    /**
     * 获取本地缓存的服务器列表
     */
    suspend fun getLocalAllServers(): AllServers2? {
        var localServers: AllServers2? = null

        try {
            localServers = SettingsStore.allServers2
            if (AllServers2.isValid(localServers)) { // 已有本地缓存的
                return localServers
            }

            val encData = MemoryDataProvider.getEncodedData()
            // NonCancellable lets decoding finish even if the caller is cancelled meanwhile.
            val decData = withContext(NonCancellable) {
                decodeServersText(encData)
            }
            DebugLog.logMessage(TAG, FirebaseDecodeLog(decData))

            withContext(NonCancellable) {
                localServers = decodeLocalServers(decData)
            }
        } catch (e: Exception) {
            DebugLog.logMessageWithError(TAG, LocalErrorLog, e)
            // Any failure while reading or decoding yields null rather than a partial list.
            return null
        }

        return localServers
    }

    private fun launchTimeoutWatcher() {
        GlobalScope.launch(Dispatchers.IO) {
            StartUpdatingJob(this@LocationRepository)
        }
    }

    fun refresh() {
        launchTimeoutWatcher()
    }

    /**
     * Read by the next fetch.
     */
    fun setTimeout(timeout: Long) {
        this.timeoutMillis = timeout
    }

    companion object {
        val TAG = LocationRepository::class.java.simpleName

        private var instance: LocationRepository? = null

        fun getInstance(): LocationRepository {
            if (instance == null) {
                synchronized(LocationRepository::class.java) {
                    if (instance == null) {
                        instance = LocationRepository()
                    }
                }
            }
            return instance!!
        }
    }
}
