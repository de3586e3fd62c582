package app.connection.servers

import android.content.Context
import android.util.Base64
import app.analysis.BuryingPoint
import app.connection.servers.data.local.ConnectionService
import app.connection.servers.device.info.DeviceInfo
import app.net.api.VpnManager
import app.connection.servers.store.context.ContextHolder
import app.connection.servers.store.memory.MemoryDataProvider
import app.tunnel.util.DebugLog
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList.Server
import com.miderex.sdk.net.NetworkRepository
import com.miderex.sdk.net.okhttp.ProtectedSocketFactory
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayList
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.internal.Util
import retrofit2.Response

/**
 * 链接仓库类
 */
class ConnectionRepository private constructor() {

    /**
     * 本地存储实例
     */
    private val localStore: ConnectionService by lazy {
        ConnectionService.getInstance()
    }

    /**
     * API服务实例
     */
    private val apiService: VpnRepository by lazy {
        VpnRepository.getInstance()
    }

    /**
     * 连接监听实例
     */
    private var connectionListener: VpnManager? = null

    /**
     * 重试次数
     */
    private var retryCount = 3

    /**
     * 超时时间 毫秒
     */
    private var timeoutMillis: Long = 30000

    /**
     * 当前的连接任务
     */
    private var connectingDeferred: Deferred<Triple<Proxy, CityWithOneServerVo, Server>?>? = null

    /**
     * 连接接口服务
     */
    suspend fun connectingAsync2(): Deferred<Triple<Proxy, CityWithOneServerVo, Server>?> {
        DebugLog.logMessage(TAG) { "connectingAsync2" }

        // 取消并等待上一次的连接任务
        connectingDeferred?.cancelAndJoin()

        connectingDeferred = GlobalScope.async {
            // Only normal servers are tried; premium servers are never considered here.
            getFreeFastestCityServer(filterServers(apiGetAllServers(), false))
        }

        return connectingDeferred!!
    }

    /**
     * 使用接口获取服务地址
     *
     * @return
     */
    suspend fun getInterfaceServer() : Proxy? {
        // 优先使用缓存的服务数据，没有时解码内存中的数据
        val result: AllServers2 = ServerCache.getAllServers() ?: run {
            val encodedData = MemoryDataProvider.getEncodedData()
            // NonCancellable lets the decode and parse complete even if the caller is cancelled
            // meanwhile.
            val decodedData = withContext(NonCancellable) {
                String(Base64.decode(encodedData, Base64.DEFAULT))
            }
            withContext(NonCancellable) {
                SingletonGson.getInstance().fromJson(decodedData, AllServers2::class.java)
            }
        }

        // 当前运营商对应的城市
        val networkMap = MemoryDataProvider.getNetworkMap()
        // City ids are looked up by the operator's MCC. A missing or empty entry leads to the
        // fallback below.
        val mccCityIds = networkMap[DeviceInfo.operator.getMcc()]
        var cityList: List<Int> = if (mccCityIds != null && mccCityIds.isNotEmpty()) mccCityIds else emptyList()
        DebugLog.logMessage(TAG) { "cities: $cityList, servers: $result" }

        // 没有对应城市时使用美国的城市
        if(cityList.isEmpty()) {
            DebugLog.logMessage(TAG) { "no city for the operator, use United States" }
            // If no normal server has the nation "United States", cityList stays empty and the
            // next filter matches nothing.
            result.normalServers?.firstOrNull {
                it.nation == "United States"
            }?.cityId?.let {
                cityList = arrayListOf(it)
            }
        }

        // Fallback order is operator city, then any normal server, then any premium server.
        // nullIfEmpty keeps random() from throwing on an empty list.
        val selectServer = result.normalServers?.filter {
            it.cityId in cityList
        }?.nullIfEmpty()?.random()
            ?: result.normalServers?.nullIfEmpty()?.random()
            ?: result.premiumServers?.nullIfEmpty()?.random()

        // The first server's config of the chosen city is used. This is null when no city or
        // server was found.
        val interfaceServerConfig = selectServer?.servers?.firstOrNull()?.config?.trim()

        DebugLog.logMessage(TAG) { "selected: $selectServer, config: $interfaceServerConfig" }

        val proxyString = SingletonGson.Api.service.getInterfaceProxy(
            ContextHolder.getInstance().context,
            interfaceServerConfig,
            null
        ).await()

        // A parse failure returns null, but a failure in the request above still propagates to the
        // caller.
        return try {
            val proxy = SingletonGson.getInstance().fromJson(
                proxyString,
                Proxy::class.java
            )
            DebugLog.logMessage(TAG) { "interface proxy: $proxy" }
            proxy
        } catch (e: Exception) {
            DebugLog.logMessage(TAG, { "failed to parse proxy: $proxyString" }, e)
            null
        }
    }

    /**
     * 获取API数据
     *
     * @return
     */
    suspend fun apiGetAllServers(): AllServers2?  {

        DebugLog.logMessage(TAG) { "apiGetAllServers start" }
        var response: Response<AllServers2>? = null
        val startTime = System.currentTimeMillis()
        val requestTime = System.currentTimeMillis()
        var error: Exception? = null
        try {
            DebugLog.logMessage("apiGetAllServers") { "request" }
            val requestStart = System.currentTimeMillis()
            var succeeded = false
            var failed = false
            error = null
            // 同时请求多条线路，使用最先返回的结果
            response = select<Response<AllServers2>> {
                listOf(
                    GlobalScope.async {
                        try {
                            apiService.getAllServers(0).also {
                                succeeded = true
                                DebugLog.logMessage("apiGetAllServers") { "route 0: ${System.currentTimeMillis() - requestStart}ms" }
                            }
                        } catch (e: Exception) {
                            failed = true
                            error = e
                            throw e
                        }
                    },
                    GlobalScope.async {
                        try {
                            apiService.getAllServers(1).also {
                                succeeded = true
                                DebugLog.logMessage("apiGetAllServers") { "route 1: ${System.currentTimeMillis() - requestStart}ms" }
                            }
                        } catch (e: Exception) {
                            failed = true
                            error = e
                            throw e
                        }
                    },
                    GlobalScope.async {
                        try {
                            apiService.getAllServers(2).also {
                                succeeded = true
                                DebugLog.logMessage("apiGetAllServers") { "route 2: ${System.currentTimeMillis() - requestStart}ms" }
                            }
                        } catch (e: Exception) {
                            failed = true
                            error = e
                            throw e
                        }
                    }
                ).forEach {
                    it.onAwait { it }
                }
            }
        } catch (e: Exception) {
            error = e
            DebugLog.logMessage("apiGetAllServers") { "failed after ${System.currentTimeMillis() - startTime}ms: $e" }
        }
        DebugLog.logMessage("apiGetAllServers") { "finished in ${System.currentTimeMillis() - startTime}ms, error: $error" }
        val endTime = System.currentTimeMillis()
        // The report carries either the response or the last recorded error, with the time
        // measured from the start.
        BuryingPoint.apiCallResult("/pa/v3/dist", apiService.isAuto(), response ?: error, endTime - startTime)

        if (response != null) {
            DebugLog.logMessage(TAG) { "servers: ${response?.body()}" }
        }
        // Null when no route produced a response or the body is absent.
        return response?.body()
    }

    /**
     * 连接指定城市并测试服务器
     */
    private fun connectAsync(
        context: Context, server: CityWithOneServerVo?
    ): Deferred<Triple<Proxy, CityWithOneServerVo, Server>?> {

        return GlobalScope.async(Dispatchers.IO) {
            val pair = connectAsyncLite(context, server).await()
            // Null when there is no city or no proxy; otherwise the triple must still pass the
            // ping test.
            if (server == null || pair == null) {
                null
            } else {
                testPing3(Triple(pair.first, server, pair.second))
            }
        }
    }

    /**
     * 获取指定城市的代理和服务器
     */
    fun connectAsyncLite(
        context: Context?,
        server: CityWithOneServerVo?
    ): Deferred<Pair<Proxy, Server>?> {

        return GlobalScope.async(Dispatchers.IO) {
            apiService.getProxy(context, server)
        }
    }

    /**
     * 按类型获取服务器列表
     */
    private fun filterServers(
        servers: AllServers2?, isPremium: Boolean
    ): List<CityWithOneServerVo>? {
        return if (isPremium) servers?.premiumServers
        else servers?.normalServers
    }

    /**
     * 挑选出测试速度最快的服务器
     */
    suspend fun pickCityServer(
        servers: AllServers2?, isPremium: Boolean
    ): CityWithOneServerVo? {
        val lowerCities = cityNames.map { it.lowercase(Locale.ENGLISH) }
        val localCities = filterServers(servers, isPremium)?.filter {
            lowerCities.contains(it.cityName?.lowercase(Locale.ENGLISH))
        }?.shuffled()

        // No matching local city gives a placeholder with city id 1 and null fields instead of
        // null.
        if (localCities != null && localCities.size == 0) {
            return CityWithOneServerVo(1, null, null, null, null, null, false)
        }
        // A single candidate is returned without a speed test.
        if (localCities != null && localCities.size == 1) {
            return localCities.first()
        }

        val deferredList: MutableList<Deferred<CityWithOneServerVo?>> = localCities?.map {
            // Lazy tests start when select registers onAwait on them, so every candidate and the
            // timer begin at about the same moment.
            GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
                testSpeed(it)
            }
        }?.toMutableList() ?: ArrayList()

        // 超时后返回空结果
        deferredList.add(GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
            // If no test finishes first, select yields null after 6000 ms.
            delay(6000L)
            null
        })

        return select {
            deferredList.forEach {
                it.onAwait { it }
            }
        }
    }

    /**
     * 测试各城市并返回最先可用的服务器
     */
    suspend fun getFreeFastestCityServer(
        serverList: List<CityWithOneServerVo>?
    ): Triple<Proxy, CityWithOneServerVo , Server>? {
        if (serverList == null || serverList.isEmpty()) return null
        val deferredList = serverList.map {
            // Each city's connect and ping starts only when select registers it. The timer below
            // is not lazy and starts at once.
            GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
                connectAsync(ContextHolder.getInstance().context, it).await()
            }
        } + GlobalScope.async(Dispatchers.IO) {
            // 超时后返回空结果
            delay(timeoutMillis)
            null
        }

        // 按随机顺序等待，返回最先完成的结果
        val startTime = System.currentTimeMillis()
        val firstResult = select<Triple<Proxy, CityWithOneServerVo, Server>?> {
            // Shuffling the registration order keeps cities that finish together from always
            // favouring list order.
            deferredList.shuffled().forEach {
                it.onAwait { it }
            }
        }

        if (firstResult != null && firstResult.first != null) {
            BuryingPoint.setFastestCityId(firstResult.second.cityId)
            BuryingPoint.setFastestServerId(firstResult.third.serverId)
            // The cost is measured from just before select, so it includes starting the lazy
            // tasks.
            BuryingPoint.setFastestCost(System.currentTimeMillis() - startTime)
        }
        return firstResult
    }

    /**
     * Turns an empty list into null so the elvis chains fall through to the next source.
     */
    private fun <T> List<T>.nullIfEmpty(): List<T>? {
        return if (this.isEmpty()) null else this
    }


    fun registerConnectionListener(listener: VpnManager) {
        // The listener is assigned on the main thread, the same thread that calls onTestResult.
        GlobalScope.launch(Dispatchers.Main) {
            connectionListener = listener
        }
    }

    fun setRetryCount(count: Int) {
        retryCount = count
    }

    fun setTimeoutMillis(millis: Long) {
        timeoutMillis = millis
    }

    /**
     * Test ping.
     *
     * @param server the proxy, city and server to test
     * @return the same triple when the server is reachable, otherwise null
     */
    suspend fun testPing3(
        server: Triple<Proxy, CityWithOneServerVo, Server>
    ): Triple<Proxy, CityWithOneServerVo , Server>? {
        var succeeded = false
        val proxy: Proxy? = server.first
        // A missing proxy returns null at once and the listener is not notified.
        if (proxy == null) {
            return if (succeeded) server else null
        }
        val timeout = timeoutMillis
        var remaining = timeout
        var networkLost = false
        var finished = false
        val startTime = System.currentTimeMillis()

        while (remaining > 0 && !finished) {
            // 网络不可用时等待后重试
            if (remaining > 0 && networkLost) {
                // While the network is down, each wait is capped at 2000 ms and taken from the
                // budget. For example, 5000 ms remaining waits 2000 and leaves 3000.
                val wait = min(max(remaining, 0L), 2000L)
                delay(wait)
                remaining -= wait
            }
            if (remaining <= 0) break

            // Each ping is capped at 7000 ms. A timeout gives null and the loop tries again while
            // the budget lasts.
            val response = withTimeoutOrNull(7000L) {
                apiService.pingProxy(proxy)
            }
            if (response != null && response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    val elapsed = System.currentTimeMillis() - startTime
                    if (body.isAvailable) {
                        remaining = max(timeout - (System.currentTimeMillis() - startTime), 0L)
                        var socket: Socket? = null

                        try {
                            val connectStart = System.currentTimeMillis()
                            socket = ProtectedSocketFactory.instance.create(false)
                            // The connect timeout is never below 2000 ms, even when less budget
                            // remains. For example, 500 ms remaining still gives a 2000 ms connect
                            // attempt.
                            socket.connect(InetSocketAddress(proxy.host, proxy.port), max(remaining.toInt(), 2000))
                            DebugLog.logMessage(TAG) {
                                "ping ${proxy.host} ok, api ${elapsed}ms, connect ${System.currentTimeMillis() - connectStart}ms"
                            }
                            succeeded = true
                            server.third.isUnavailable = !succeeded
                            finished = true
                        } catch (e: Exception) {
                            // A failed connect counts against the server only while the network is
                            // available; if the network is lost, the loop waits and retries within
                            // the budget instead.
                            networkLost = !NetworkRepository.isNetworkAvailable()
                            if (!networkLost) {
                                succeeded = false
                                DebugLog.logMessage(TAG, { "ping ${proxy.host} failed" }, e)
                                server.third.isUnavailable = !succeeded
                                finished = true
                            }
                        } finally {
                            if (socket != null) {
                                Util.closeQuietly(socket)
                            }
                        }
                    } else {
                        // The API reported the proxy as not available, so the test stops without a
                        // socket check and without changing isUnavailable.
                        finished = true
                    }
                }
            }
            // The budget is measured from startTime, so time spent pinging and connecting counts
            // against timeoutMillis.
            remaining = max(timeout - (System.currentTimeMillis() - startTime), 0L)
        }

        // The listener hears every outcome after the loop, on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            connectionListener?.onTestResult(server, succeeded)
        }
        return if (succeeded) server else null
    }


    /**
     * Test speed by connecting to the city's proxy.
     *
     * @param server the city
     * @return the same city
     */
    suspend fun testSpeed(server: CityWithOneServerVo): CityWithOneServerVo {
        val pair = connectAsyncLite(ContextHolder.getInstance().context, server).await()
        var connected = false
        var remaining = 6000L
        val proxy = pair?.first
        if (pair != null && proxy != null) {
            DebugLog.logMessage(TAG) { "testSpeed ${server.cityName}: ${proxy.host}, connected $connected, remaining $remaining" }
            val startTime = System.currentTimeMillis()
            // startTime was just taken, so remaining is close to the full 6000 ms here.
            remaining = 6000 - (System.currentTimeMillis() - startTime)
            var socket: Socket? = null
            var networkLost = false

            while (remaining > 0) {
                // 网络不可用时等待后重试
                if (networkLost) {
                    val wait = min(max(remaining, 0L), 2000L)
                    delay(wait)
                    remaining -= wait
                }
                if (remaining <= 0) break

                try {
                    socket = ProtectedSocketFactory.instance.create(false)
                    socket.connect(InetSocketAddress(proxy.host, proxy.port), remaining.toInt())
                    connected = true
                    // Marks the server reachable. A later failure in this loop would set the flag
                    // back to true.
                    pair.second?.isUnavailable = !connected
                    break
                } catch (e: Exception) {
                    networkLost = !NetworkRepository.isNetworkAvailable()
                    if (!networkLost) {
                        DebugLog.logMessage(TAG, { "testSpeed ${proxy.host} failed" }, e)
                        pair.second?.isUnavailable = true
                    }
                } finally {
                    if (socket != null) {
                        Util.closeQuietly(socket)
                    }
                }

                remaining = max(6000 - (System.currentTimeMillis() - startTime), 0L)
                val testedServer = pair.second
                // A definite failure sleeps out the rest of the 6000 ms budget, so an unreachable
                // city finishes no earlier than the timer in pickCityServer and cannot win that
                // race.
                if (testedServer != null && testedServer.isUnavailable) {
                    delay(remaining)
                    break
                }
            }
        }

        // 未连接成功时等待剩余时间
        if (!connected && remaining > 0) {
            delay(remaining)
        }

        DebugLog.logMessage(TAG) { "testSpeed ${server.cityName}: $pair, remaining $remaining" }

        return  server
    }

    companion object {
        private var _instance: ConnectionRepository? = null

        private val TAG = ConnectionRepository::class.java.simpleName

        val instance: ConnectionRepository
            get() {
                if (_instance == null) {
                    // The instance is created lazily under the class lock and checked again inside
                    // it, so only one instance is built.
                    synchronized(ConnectionRepository::class.java) {
                        if (_instance == null) {
                            _instance = ConnectionRepository()
                        }
                    }
                }
                return _instance!!
            }

        val tag: String
            get() = TAG

        /**
         * Names are lowercased with Locale.ENGLISH to match cityName lowercased the same way. A
         * fixed locale avoids locale-specific case rules.
         */
        private val cityNames = arrayListOf(
            "New York".lowercase(Locale.ENGLISH),
            "Singapore".lowercase(Locale.ENGLISH),
            "Hillsboro".lowercase(Locale.ENGLISH),
            "Vint Hill".lowercase(Locale.ENGLISH),
            "Montreal".lowercase(Locale.ENGLISH),
            "Frankfurt".lowercase(Locale.ENGLISH),
            "London".lowercase(Locale.ENGLISH),
            "Strasbourg".lowercase(Locale.ENGLISH)
        )
    }
}
