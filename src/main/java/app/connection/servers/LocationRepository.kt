/*
 * Supplies the server list (AllServers2) from three places: a stored copy in SettingsStore,
 * network fetches that race each other, and an encoded built-in copy that is decoded on demand.
 * getAllServers returns the stored list while it is not stale. Otherwise it races a package-based
 * fetch through ServerCache, a fetch of a JSON file from the interface server and a timeout job,
 * and saves a valid winner. refresh starts a background loop on the IO dispatcher that keeps
 * racing the two network sources under a 15-second limit, saving valid lists and pausing 30
 * minutes after a success or after three failures. Failing fetch helpers wait out their window
 * before returning null, so a failed source does not win a select ahead of a slower one that
 * succeeds.
 */
package app.connection.servers

import app.analysis.BuryingPoint
import app.connection.service.ServerCache
import app.memory.data.DeviceInfo
import app.memory.data.MemoryDataProvider
import app.tunnel.util.AppDirectories
import app.tunnel.util.DebugLog
import com.google.gson.reflect.TypeToken
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.AllServers2
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class LocationRepository private constructor() {
    /**
     * Resolved from Injection on first use, so building the repository does not touch the cache.
     */
    private val cache: ServerCache by lazy { Injection.singleton(ServerCache::class.java) }
    /**
     * Default 10 s window, read by the timeout job and by FetchAllServers on each fetch;
     * setTimeout replaces it.
     */
    private var timeoutMillis = 10000L

    private var fetchInProgress = AtomicBoolean(false)

    /**
     * Returns the stored list when it is fresh; otherwise takes whichever raced job completes
     * first, saves that result if it is valid, and falls back to the stored list (possibly null)
     * when it is not.
     */
    suspend fun getAllServers(): AllServers2? {
        var error: Exception? = null
        val startTime = System.currentTimeMillis()

        // A fresh cache is returned without touching the network.
        if (!SettingsStore.INSTANCE.isAllServersStale) {
            DebugLog.logMessage(TAG, StartCacheLog)
            return SettingsStore.INSTANCE.allServers2
        }

        DebugLog.logMessage(TAG, StartNetLog)

        var data: AllServers2? = null
        // FetchAllServers writes its failure here rather than into error, and it is merged into
        // error only when nothing else recorded one.
        val errorRef = Ref.ObjectRef<Exception?>()

        try {
            // Shared start point for the remaining-time waits, so every job measures its window
            // from the same moment.
            val fetchStartTime = System.currentTimeMillis()
            var networkFinished = false
            var fetchFinished = false

            // the first of the three jobs to finish supplies the result
            data = select<AllServers2?> {
                // A job that completes with null still wins the select, which is why failing jobs
                // delay before returning.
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
                            val result = cache.fetchServers(DeviceInfo.getInstance().context.packageName)

                            // 记录MCC
                            result?.mcc?.let { SettingsStore.INSTANCE.lastMccList = it }
                            // 判空
                            if (!AllServers2.isValid(result)) {
                                // An invalid result is thrown so it takes the same failure path as
                                // a network exception.
                                throw IllegalArgumentException("data list is empty")
                            }

                            result
                        } catch (e: Exception) {
                            if(DebugLog.enabled) {
                                DebugLog.logMessageWithError(TAG, { "fetch servers failed" }, e)
                            }

                            // Read by the timeout job's loop as one of its two exit conditions.
                            networkFinished = true

                            // waitting fetch job
                            if(!fetchFinished) {
                                // Clamped at zero so a clock moving backwards cannot give a
                                // negative elapsed time.
                                val passTime = Math.max(System.currentTimeMillis() - fetchStartTime, 0L)
                                // With a timeout of 10000 ms and 3000 ms already spent,
                                // remainingTime is 7000, so this null arrives at about the 10 s
                                // mark.
                                val remainingTime = Math.max(timeoutMillis - passTime, 0L)
                                delay(Math.min(remainingTime, timeoutMillis))
                            }

                            // The error is assigned only after the wait, when this job is about to
                            // complete.
                            error = e

                            null
                        }
                    },
                    GlobalScope.async {
                        // Runs the interface-server fetch with the shared start time; on failure
                        // it fills errorRef instead of error.
                        FetchAllServers(this@LocationRepository, Ref.BooleanRef().apply { element = networkFinished },
                            Ref.BooleanRef(), errorRef, fetchStartTime)()
                    }
                ).forEach { deferred ->
                    deferred.onAwait { it }
                }
            }
        } catch (e: Exception) {
            // Reached when the select itself fails; data stays null, so the stored list is
            // returned below.
            error = e
            DebugLog.logMessage(TAG, AgainErrorLog(e))
        }
        error = error ?: errorRef.element

        // Reports the list on success, otherwise the recorded error (which may be null), with
        // milliseconds spent since entry.
        BuryingPoint.INSTANCE.apiCallResult(
            "/pa/v3/dist",
            VpnRepository.getInstance().isConnected(),
            if(data != null) data else error,
            System.currentTimeMillis() - startTime
        )

        // 联网成功后，更新缓存
        if (AllServers2.isValid(data)) {
            // Only a valid list overwrites the stored one; on failure the previous list is
            // returned, which may be null.
            SettingsStore.INSTANCE.allServers2 = data
            DebugLog.logMessage(TAG, SaveNetLog)
        } else {
            // The stored list is returned without being re-checked, so it may be null or invalid.
            data = SettingsStore.INSTANCE.allServers2
        }

        return data
    }

    /**
     * 获取本地缓存的服务器列表
     */
    suspend fun getLocalAllServers(): AllServers2? {
        var localServers: AllServers2? = null

        try {
            localServers = SettingsStore.INSTANCE.allServers2
            if (AllServers2.isValid(localServers)) { // 已有本地缓存的
                return localServers
            }

            // No valid stored list, so the encoded built-in data is decoded to JSON text and then
            // parsed.
            val encData = MemoryDataProvider.getEncodedData()
            // NonCancellable lets decoding finish even if the caller is cancelled meanwhile.
            val decData = withContext(NonCancellable) {
                // A null decode result is turned into an exception so the catch below returns
                // null.
                DecodeFirebaseServers(encData)()
            } ?: throw IllegalStateException("built-in servers cannot be decoded")
            DebugLog.logMessage(TAG, FirebaseDecodeLog(decData))

            withContext(NonCancellable) {
                val result = Ref.ObjectRef<AllServers2?>()
                // The parsed list is neither validated with isValid nor written back to
                // SettingsStore.
                DecodeLocalServers(result, decData)()
                localServers = result.element
            }
        } catch (e: Exception) {
            DebugLog.logMessageWithError(TAG, LocalErrorLog, e)
            // Any failure while reading or decoding yields null rather than a partial list.
            return null
        }

        return localServers
    }

    /**
     * Runs in GlobalScope on the IO dispatcher, so the loop is not tied to any caller's lifecycle.
     */
    private fun launchTimeoutWatcher() {
        GlobalScope.launch(Dispatchers.IO) {
            StartUpdatingJob().run()
        }
    }

    /**
     * Each call launches a coroutine, but StartUpdatingJob.run returns at once while the updating
     * flag is set.
     */
    fun refresh() {
        launchTimeoutWatcher()
    }

    /**
     * Read by the next fetch.
     */
    fun setTimeout(timeout: Long) {
        this.timeoutMillis = timeout
    }

    /**
     * Guards StartUpdatingJob; its loop keeps running while this is true.
     */
    private val updating = AtomicBoolean(false)

    /**
     * Background update loop that uses the repository's updating flag and cache.
     */
    inner class StartUpdatingJob {
        suspend fun run() {
            // A second call returns at once while the flag is set, so one update loop runs per
            // repository.
            if (updating.get()) {
                return
            }
            updating.compareAndSet(false, true)
            var servers: AllServers2? = null
            var error: Exception? = null
            var retryCount = 0
            // Fixed once for the whole loop and passed to every pass, so after the first 15 s the
            // window waits in the fetch helpers come out as zero.
            val startTime = System.currentTimeMillis()
            while (updating.get()) {
                // Wait 30 minutes after a successful update or three failed attempts
                if (retryCount >= 3) {
                    delay(30 * 60 * 1000L)
                    retryCount = 0
                }
                if (error != null) {
                    // After a failed pass the next attempt waits 1 s; with retryCount, three
                    // failures lead to the 30-minute pause.
                    delay(1000L)
                }
                try {
                    // Timeouts throw an Exception subclass, so a call slower than 15 s counts as a
                    // failed attempt.
                    servers = withTimeout(15000L) { UpdateServersCoroutine(startTime)(this) }
                } catch (e: Exception) {
                    error = e
                    // A failed pass must not save the previous list again as fresh.
                    servers = null
                    DebugLog.logMessage(TAG, ServersErrorLog(e))
                    retryCount++
                }
                if (AllServers2.isValid(servers)) {
                    // servers is non-null here because isValid accepted it.
                    SettingsStore.INSTANCE.allServers2 = servers!!
                    // Forces the next pass to wait the full 30 minutes.
                    retryCount = 3
                    DebugLog.logMessage(TAG, StaleServersLog(servers))
                } else {
                    // Marks the pass as failed so the next one waits 1 s; only a thrown exception
                    // raises retryCount.
                    error = IllegalArgumentException("data list is empty")
                }
            }
            // Reports the fetched list, else the last error, with milliseconds since start.
            BuryingPoint.INSTANCE.apiCallResult("/pa/v3/dist", VpnRepository.getInstance().isConnected(), servers ?: error, System.currentTimeMillis() - startTime)
        }
    


        // One update pass, invoked with the withTimeout scope. It races two lazily started
        // sources, returns the first result that is non-null, otherwise throws the recorded error,
        // and returns null when no error was recorded.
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
                    // Both jobs run in the withTimeout scope, so passing 15 s cancels them and the
                    // timeout exception reaches the loop's catch.
                    listOf(
                        scope.async(start = CoroutineStart.LAZY) {
                            val errorRef = Ref.ObjectRef<Exception?>()
                            FetchServersByPackage(this@LocationRepository, errorRef, startTime,
                                Ref.BooleanRef(), Ref.BooleanRef().apply { element = fetchFailed }
                            )().also {
                                // A null result tells the other job that this source has failed,
                                // so it can skip its wait.
                                retryFailed = it == null
                                // An earlier error is kept when this fetch recorded none.
                                error = errorRef.element ?: error
                            }
                        },
                        scope.async(start = CoroutineStart.LAZY) {
                            var proxy: Proxy? = null
                            try {
                                ConnectionRepository.instance.getInterfaceServer()?.let { proxy2 ->
                                    proxy = proxy2
                                    // The URL uses the interface server's IP on port 800 and a
                                    // file name derived from the package name; FetchAllServers
                                    // builds the same path from host instead.
                                    cache.fetch(location = "http://" + proxy2.ip + ":800/" + AppDirectories.fileName(DeviceInfo.getInstance().context.getPackageName()) + ".json").let { allServers2 ->
                                        allServers2?.getMcc()?.let { mcc ->
                                            SettingsStore.INSTANCE.setLastMccList(mcc)
                                        }

                                        if (AllServers2.isValid(allServers2)) {
                                            return@async allServers2
                                        }
                                    }

                                    // Reached when the fetch returned null or an invalid list;
                                    // both go to the catch like a network error.
                                    throw IllegalArgumentException("data list is empty")
                                } ?: throw IllegalArgumentException("no interface server can be found")

                            } catch (exception: Exception) {
                                if (DebugLog.enabled) {
                                    DebugLog.logMessageWithError(
                                        LocationRepository.TAG,
                                        {
                                            "http://" + proxy?.ip + ":800/" + AppDirectories.fileName(DeviceInfo.getInstance().context.getPackageName()) + ".json error"
                                        },
                                        exception
                                    )
                                }

                                fetchFailed = true

                                // While the other source is still running, hold back until 15 s have passed since the start.
                                if (!retryFailed) {
                                    // With 4000 ms elapsed since startTime the delay is 11000 ms;
                                    // once 15 s or more have passed the value is coerced to 15000
                                    // and the delay is 0.
                                    delay(timeMillis = 15000L - maxOf(System.currentTimeMillis() - startTime, 0L).coerceIn(0L..15000L))
                                }

                                error = exception
                            }

                            null
                        }
                    ).forEach { deferred -> deferred.onAwait { it } }
                }?.let { allServers2 -> return allServers2 }

                // Throwing lets the loop count the pass as a failed attempt and log it.
                error?.let { exception -> throw exception }

                return null
            }
        }

        // Message supplier for DebugLog; the string is built only if it is invoked.
        private inner class StaleServersLog(private val server: AllServers2?) : Function0<String> {
            override fun invoke(): String {
                return "half day fresh AllServers2 get=" + server
            }
        }

        @Suppress("unused")
        private inner class ServersErrorLog(private val error: Exception) : Function0<String> {
            override fun invoke(): String {
                return "AllServers get error e=" + error.message
            }
        }
    }


    /**
     * Fixed log text passed as a lambda, like the other message objects below.
     */
    object StartCacheLog : () -> String {
        override fun invoke() = "start get all servers from cache"
    }

    object LocalErrorLog : () -> String {
        override fun invoke() = "get local all server error"
    }

    /**
     * The message embeds the full decoded text.
     */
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

    /**
     * Reads serverRef only when invoked, so the host shows as null if the failure came before a
     * server was chosen.
     */
    class FetchErrorLog(private val serverRef: Ref.ObjectRef<Proxy?>) : () -> String {
        override fun invoke(): String {
            val packageName = DeviceInfo.getInstance().context.packageName
            return "http://${serverRef.element?.host}:800/${AppDirectories.fileName(packageName)}.json error"
        }
    }

    class DecodeLocalServers(private val result: Ref.ObjectRef<AllServers2?>, private val json: String) {
        operator fun invoke() {
            // Gson parses with the TypeToken's type; malformed JSON throws, and getLocalAllServers
            // catches it.
            result.element = app.connection.servers.MemoryDataProvider.gson.fromJson<AllServers2>(json, AllServersTypeToken().type)
        }
    }

    /**
     * Subclassing captures AllServers2 as a runtime type for Gson.
     */
    class AllServersTypeToken : TypeToken<AllServers2>()

    /**
     * Returns its argument unchanged.
     */
    class ReturnAllServers {
        suspend operator fun invoke(allServers: AllServers2?): AllServers2? {
            return allServers
        }
    }

    class DecodeFirebaseServers(private val encoded: String?) {
        suspend operator fun invoke(): String? {
            val context = DeviceInfo.getInstance().context
            // The encoded text is trimmed before decoding and the async result is awaited; a null
            // input makes the cast throw, which getLocalAllServers turns into null.
            return app.connection.servers.MemoryDataProvider.SyncAESEncrypt.decodeAsync(context, (encoded as CharSequence).trim().toString(), null).await()
        }
    }

    /**
     * Interface-server fetch used by getAllServers. On failure it sets done, waits out the rest of
     * the repository timeout unless otherDone is set, stores the error in errorRef and returns
     * null.
     */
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
                // No interface server is treated like a failed fetch and takes the same
                // wait-and-return-null path.
                val selectedServer = ConnectionRepository.instance.getInterfaceServer()
                if (selectedServer == null) {
                    throw IllegalArgumentException("no interface server can be found")
                }
                serverRef.element = selectedServer

                val packageName = DeviceInfo.getInstance().context.packageName
                val url = "http://" + selectedServer.host + ":800/" + AppDirectories.fileName(packageName) + ".json"
                val servers = repository.cache.fetch(url)
                if (!AllServers2.isValid(servers)) {
                    throw IllegalArgumentException("data list is empty")
                }
                return servers
            } catch (e: Exception) {
                if (DebugLog.enabled) {
                    DebugLog.logMessageWithError(LocationRepository.TAG, FetchErrorLog(serverRef), e)
                }
                done.element = true
                // Wait out the rest of the timeout since the start unless the other fetch has finished.
                if (!otherDone.element) {
                    val timeout = repository.timeoutMillis
                    // With a 10000 ms timeout and 2500 ms elapsed, remaining is 7500; elapsed time
                    // beyond the timeout gives 0.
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

    /**
     * Package-based fetch used by the update loop; it follows the same failure pattern as
     * FetchAllServers but with a fixed 15 s window.
     */
    class FetchServersByPackage(
        private val repository: LocationRepository,
        private val errorRef: Ref.ObjectRef<Exception?>,
        private val startTimeMillis: Long,
        private val done: Ref.BooleanRef,
        private val otherDone: Ref.BooleanRef
    ) {
        suspend operator fun invoke(): AllServers2? {
            try {
                val packageName = DeviceInfo.getInstance().context.packageName
                val servers = repository.cache.fetchServers(packageName)
                if (!AllServers2.isValid(servers)) {
                    throw IllegalArgumentException("data list is empty")
                }
                return servers
            } catch (e: Exception) {
                if (DebugLog.enabled) {
                    DebugLog.logMessageWithError(LocationRepository.TAG, { "fetch servers by package failed" }, e)
                }
                done.element = true
                // Wait out the rest of the 15 s window since the start unless the other fetch has finished.
                if (!otherDone.element) {
                    // With 6000 ms elapsed, remaining is 9000; a clock that moves backwards is
                    // clamped so the wait never exceeds 15000.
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

    companion object {
        val TAG = LocationRepository::class.java.simpleName

        private var instance: LocationRepository? = null

        /**
         * Creates the repository on the first call under a class lock; later calls return the same
         * object.
         */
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
