/*
 * Queues analytics records in a local database and uploads them in the background. Each log method
 * builds a small map, serializes it to JSON, and inserts a LogEntity in an async coroutine whose
 * Deferred goes into pendingJobs. A loop started in init reads up to 10 stored records, awaits up
 * to 10 pending inserts, encrypts each record's block and sends it through remoteService, deleting
 * the record only when the send succeeds. While there is nothing to send, the network is reported
 * unavailable, or the SDK asks for a delay, the loop sleeps with growing backoff. The callback
 * getters cache one builder at a time, and the builder's own callback clears that cache.
 */
package app.analysis

import app.tunnel.util.DebugLog
import app.connection.servers.MemoryDataProvider
import com.client.sdk.SdkController
import com.client.sdk.SessionStore
import app.conn.log.ConnOverviewLog
import app.conn.log.DisConnBuilder
import app.conn.log.TrafficLogBuilder
import app.prefs.remote.RemoteService
import app.memory.data.DeviceInfo

import com.jallero.aesjni.AESEncrypt
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.sdk.db.AppDatabase
import com.miderex.sdk.db.entity.LogEntity
import com.miderex.sdk.net.NetworkRepository

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AnalysisRepository(
    private val networkRepository: NetworkRepository
) {
    internal var sessionController: TrafficLogBuilder? = null
    internal var connectionOverviewCallback: ConnOverviewLog? = null
    /**
     * Backoff delays in seconds, indexed by current: 1, 2, 4 and so on up to 128, where the delay
     * then stays.
     */
    internal val powerBase: ArrayList<Int> = arrayListOf(1, 2, 4, 8, 16, 32, 64, 128)
    /**
     * Deferreds of inserts that the upload loop has not yet awaited; producers can add from any
     * thread, so a concurrent queue is used.
     */
    internal val pendingJobs: ConcurrentLinkedQueue<Deferred<Unit>> = ConcurrentLinkedQueue()
    internal var disconnectCallback: DisConnBuilder? = null

    /**
     * The database is opened on first use, which is normally the first pass of the upload loop.
     */
    private val database: AppDatabase by lazy(DatabaseProvider)
    internal var enabled: Boolean = true
    /**
     * Index into powerBase; it is reset to 0 after any pass that finds work.
     */
    internal var current: Int = 0

    private val remoteService: RemoteService by lazy(AnalysisStoreProvider)

    init {
        // Upload loop: backs off (powerBase seconds) while there is nothing to send or the
        // network is unavailable; otherwise waits for pending writes and uploads stored logs
        GlobalScope.launch(Dispatchers.IO + NonCancellable) {
            // The only exit is enabled becoming false.
            while (enabled) {
                val logs = database.logDao().getLogs(10)
                var now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
                // && binds tighter than ||, so the loop idles when (the list is non-null and empty
                // and no inserts are pending), or the network is false, or the SDK asks to delay.
                // A null list with a usable network falls through, and the forEach below does
                // nothing.
                if (logs != null && logs.isEmpty() && pendingJobs.isEmpty()
                    || networkRepository.networkAvailable.value == false
                    || SdkController.getInstance().shouldDelayUpload()
                ) {
                    // Example: current 6 becomes 7, giving a 128 s wait; at 7 it stays at 7.
                    current = if (current >= powerBase.size - 1) powerBase.size - 1 else current + 1
                    delay(powerBase[current] * 1000L)
                    continue
                }
                current = 0
                // Waits for at most 10 queued inserts. logs was read before this, so rows from
                // these inserts are picked up on the next pass.
                for (i in 0 until 10) {
                    pendingJobs.poll()?.await()
                }
                logs?.forEach { log ->
                    now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
                    // Each record sends its own block to its own URL.
                    val blocks = ArrayList<String>()
                    // Only one block is built per record, so the list always has one element.
                    blocks.add(encodePayload(log.block))
                    var uploaded = true
                    blocks.forEach { block ->
                        delay(3000L)
                        // The timestamp sent is now minus the record's time field, with now read
                        // again for each record.
                        if (!apiUploadLog(log.url, now - log.time, block)) {
                            uploaded = false
                        }
                    }
                    // Records that failed to send stay stored and are retried on a later pass.
                    if (uploaded) {
                        database.logDao().delete(log)
                    }
                }
            }
        }
    }

    /**
     * Drops a cached builder whose isValid() returns false and creates one that routes to
     * logConnectionOverview. That method clears the cache, so each builder serves one overview.
     */
    fun getConnectionOverviewCallback(): ConnOverviewLog {
        if (connectionOverviewCallback?.isValid() == false) {
            connectionOverviewCallback = null
        }
        if (connectionOverviewCallback == null) {
            DebugLog.logMessage(TAG, ConnOverviewBuilderMessage)
            connectionOverviewCallback = ConnOverviewLog { connectionOverview: String -> logConnectionOverview(connectionOverview) }
        }
        return connectionOverviewCallback!!
    }

    /**
     * Same pattern as the overview getter, but without the debug message.
     */
    fun getDisconnectCallback(): DisConnBuilder {
        if (disconnectCallback?.isValid() == false) {
            disconnectCallback = null
        }
        if (disconnectCallback == null) {
            disconnectCallback = DisConnBuilder { disconnect: String -> logDisconnect(disconnect) }
        }
        return disconnectCallback!!
    }

    /**
     * There is no validity check here; the builder's callback resets the field to null instead. A
     * null or empty SessionStore counts as empty.
     */
    fun getSessionController(): TrafficLogBuilder {
        if (sessionController == null) {
            sessionController = TrafficLogBuilder { sessionController = null }
            val collection = SessionStore.getItems()
            sessionController!!.setStoreEmpty(collection == null || collection.isEmpty())
        }
        return sessionController!!
    }

    /**
     * The insert runs asynchronously, and its Deferred is queued so the upload loop can await it.
     */
    fun logSdkInitCount() {
        val job = GlobalScope.async {
            val map = HashMap<String, Any?>()
            map["v"] = 350
            val encodedString = toJson(map)
            DebugLog.logMessage(TAG, SdkInitCountLogMessage(encodedString))
            database.logDao().insert(LogEntity("sdkInitCount", encodedString))
        }
        pendingJobs.add(job)
    }

    /**
     * Encrypts the data, then replaces + with -, / with _, and drops every =. For example,
     * "ab+c/d==" becomes "ab-c_d".
     */
    fun encodePayload(data: String): String {
        val encodedString = AESEncrypt.encode(DeviceInfo.getInstance().context, data, "nimeid", true)
        return encodedString.replace("+", "-").replace("/", "_").replace("=", "")
    }

    /**
     * The HashMap<String, Any?> type is taken from MapTypeToken.
     */
    fun toJson(map: HashMap<String, Any?>): String {
        return MemoryDataProvider.gson.toJson(map, MapTypeToken().type)
    }

    /**
     * Stores the string as given, without re-serializing it. Clearing the cached builder makes the
     * next getter call create a new one.
     */
    fun logConnectionOverview(data: String) {
        val job = GlobalScope.async {
            database.logDao().insert(LogEntity("connOverview", data))
        }
        pendingJobs.add(job)
        connectionOverviewCallback = null
    }

    fun logDisconnect(data: String) {
        val job = GlobalScope.async {
            database.logDao().insert(LogEntity("disconnect", data))
        }
        pendingJobs.add(job)
        disconnectCallback = null
    }

    /**
     * Error codes: null → 3 (the inner else), UnknownHostException → 1, socket timeout or
     * cancellation → 2, IllegalArgumentException → 4, any other Exception → 3, and a non-Exception
     * value → 0.
     */
    fun logApiCall(api: String, success: Boolean, error: Any?, data: Long) {
        val errCode = when {
            error == null || error is Exception -> when (error) {
                is UnknownHostException -> 1
                is SocketTimeoutException,
                is TimeoutCancellationException,
                is CancellationException -> 2
                is IllegalArgumentException -> 4
                else -> 3
            }

            else -> 0
        }
        val job = GlobalScope.async {
            val map = HashMap<String, Any?>()
            map["a"] = api
            map["p"] = if (success) 1 else 0
            map["e"] = errCode
            map["d"] = data
            val encodedString = toJson(map)
            DebugLog.logMessage(TAG, ApiCallLogMessage(encodedString))
            database.logDao().insert(LogEntity("apiCall", encodedString))
        }
        pendingJobs.add(job)
    }

    fun logRealtimeTraffic(
        traffic: Traffic?,
        log: RealTimeTrafficLog?,
        time: Long,
        mode: Int
    ) {
        val job = GlobalScope.async {
            val map = HashMap<String, Any?>()
            // Missing log fields default to -1 (or "" for the tag) and missing traffic fields to
            // 0, so every key is present.
            map["c"] = log?.code ?: -1
            map["v"] = log?.count ?: -1
            map["a"] = log?.duration ?: -1
            map["p"] = log?.status ?: -1
            map["d"] = time
            map["u"] = log?.tag ?: ""
            map["t"] = mode
            map["tt"] = traffic?.txTotal ?: 0L
            map["rt"] = traffic?.rxTotal ?: 0L
            map["mt"] = traffic?.txSpeedMax ?: 0L
            map["mr"] = traffic?.rxSpeedMax ?: 0L
            val encodedString = toJson(map)
            DebugLog.logMessage(TAG, RealtimeTrafficLogMessage(encodedString))
            database.logDao().insert(LogEntity("realtimeTraffic", encodedString))
        }
        pendingJobs.add(job)
    }

    suspend fun apiUploadLog(api: String?, timestamp: Long, data: String?): Boolean {
        try {
            val result = remoteService.send(api, timestamp, data)
            return result?.isSuccessful == true
        } catch (throwable: Exception) {
            val isIAE = throwable is IllegalArgumentException
            if (!isIAE || throwable.message?.contains("@Url parameter is null") != true) {
                DebugLog.logMessageWithError(TAG, UploadLogErrorMessage, throwable)
            }
            return if (!isIAE) false else throwable.message?.contains("@Url parameter is null") ?: false
        }
    }

    companion object {
        private val TAG = AnalysisRepository::class.java.simpleName
        fun getTag(): String {
            return TAG
        }
        @Volatile
        private var instance: AnalysisRepository? = null
        fun getInstance(): AnalysisRepository {
            if (instance == null) {
                synchronized(AnalysisRepository::class.java) {
                    if (instance == null) {
                        instance = AnalysisRepository(
                            NetworkRepository.getInstance()
                        )
                    }
                }
            }
            return instance!!
        }
    }
}
