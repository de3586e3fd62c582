/*
 * Picks a proxy server for a VPN connection and checks that it can be reached. connectingAsync
 * cancels any earlier attempt and runs fetchServersForCity in GlobalScope. That method loads the
 * server list from the cache, from the API (three routes raced) or from built-in encoded data. It
 * builds candidates from the user's last city, the carrier's MCC cities or a fallback, and races
 * getFreeFastestCityServer over them. Each candidate goes through connectAsync, connectAsyncLite,
 * getAvailableProxyAsync (decodes its config into a Proxy) and testPing3 (status fetch plus TCP
 * connect). retryCount, timeoutMillis, connectionListener and the isUnavailable flags on Server
 * objects are shared by all these steps.
 */
package app.connection.servers

import android.content.Context
import app.analysis.BuryingPoint
import app.connection.service.ConnectionService
import app.connection.service.ServerCache
import app.memory.data.DeviceInfo
import app.memory.data.MemoryDataProvider
import app.net.api.ConnectingListener
import app.net.api.VpnManager
import app.tunnel.util.DebugLog
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.connection.model.ServersList.Server
import com.miderex.sdk.net.NetworkRepository
import com.miderex.sdk.net.okhttp.ProtectedSocketFactory
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayList
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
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
import kotlin.jvm.internal.Ref
import okhttp3.internal.closeQuietly
import retrofit2.Response

/**
 * 链接仓库类
 */
class ConnectionRepository private constructor() {

    /**
     * 本地存储实例
     */
    internal val localStore: ConnectionService by lazy {
        // Resolved from Injection on first access only, then reused by this instance.
        Injection.singleton(ConnectionService::class.java)
    }

    /**
     * API服务实例
     */
    private val apiService: ServerCache by lazy {
        // Source of the server list; apiGetAllServers calls it once for each route index 0, 1 and
        // 2.
        Injection.singleton(ServerCache::class.java)
    }

    /**
     * 连接监听实例
     */
    internal var connectionListener: ConnectingListener? = null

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
    suspend fun connectingAsync(): Deferred<Triple<Proxy, CityWithOneServerVo, Server>?> {
        // Only one connection attempt is kept at a time: the previous job is cancelled and awaited
        // before a new one is stored.
        DebugLog.logMessage(TAG) { "connectingAsync" }

        // 取消并等待上一次的连接任务
        connectingDeferred?.cancelAndJoin()

        // Launched in GlobalScope, so the job is not tied to the caller's lifetime; it lives until
        // it finishes or the next connectingAsync call cancels it. The scope passed to
        // fetchServersForCity is this async block's own scope.
        connectingDeferred = GlobalScope.async {
            // The user's last city first, then the MCC cities, then the fallback country.
            fetchServersForCity(this)
        }

        // Callers await this job to get the proxy, city and server triple, or null when no
        // candidate answered.
        return connectingDeferred!!
    }

    /**
     * 使用接口获取服务地址
     *
     * @return
     */
    suspend fun getInterfaceServer() : Proxy? {
        // 优先使用缓存的服务数据，没有时解码内存中的数据
        val result: AllServers2 = SettingsStore.INSTANCE.allServers2 ?: run {
            // Reached only when no server list is cached; the built-in encoded data is decoded
            // instead.
            val encodedData = MemoryDataProvider.getEncodedData()
            // Wrapped in NonCancellable, so the decode and the JSON parse below run to the end
            // even if the caller is cancelled meanwhile.
            val decodedData = withContext(NonCancellable) {
                app.connection.servers.MemoryDataProvider.SyncAESEncrypt.decodeAsync(DeviceInfo.getInstance().context, encodedData, null).await()
            }
            withContext(NonCancellable) {
                app.connection.servers.MemoryDataProvider.gson.fromJson(decodedData, AllServers2::class.java)
            }
        }

        // 当前运营商对应的城市
        val networkMap = MemoryDataProvider.getNetworkMap()
        // Cities mapped to the device's MCC; a missing entry or an empty list both leave cityList
        // empty.
        val mccCityIds = networkMap[app.device.info.DeviceInfo.getMcc()]
        var cityList: List<Int> = if (mccCityIds != null && mccCityIds.isNotEmpty()) mccCityIds else emptyList()
        DebugLog.logMessage(TAG) { "cities: $cityList, servers: $result" }

        // 没有对应城市时使用美国的城市
        if(cityList.isEmpty()) {
            DebugLog.logMessage(TAG) { "no city for the operator, use United States" }
            // Fallback takes the cityId of the first normal city whose nation is "United States";
            // if there is none, cityList stays empty and the random choice below is made over all
            // normal servers.
            result.normalServers?.firstOrNull {
                it.nation == "United States"
            }?.cityId?.let {
                cityList = arrayListOf(it)
            }
        }

        // Three-level choice: a random normal city inside cityList, else any random normal city,
        // else any random premium city. nullIfEmpty turns an empty filter into null so the elvis
        // falls through. For example, cityList [5] with no normal city 5 gives null here, then a
        // random normal city.
        val selectServer = result.normalServers?.filter {
            it.cityId in cityList
        }?.nullIfEmpty()?.random()
            ?: result.normalServers?.nullIfEmpty()?.random()
            ?: result.premiumServers?.nullIfEmpty()?.random()

        // Only the first server of the chosen city is used, and its config is trimmed before
        // decoding.
        val interfaceServerConfig = selectServer?.servers?.firstOrNull()?.config?.trim()

        DebugLog.logMessage(TAG) { "selected: $selectServer, config: $interfaceServerConfig" }

        // The decode happens outside the try below, so an exception from decoding reaches the
        // caller; only JSON parse errors are turned into null.
        val proxyString = app.connection.servers.MemoryDataProvider.SyncAESEncrypt.decodeAsync(
            DeviceInfo.getInstance().context,
            interfaceServerConfig,
            null
        ).await()

        return try {
            val proxy = app.connection.servers.MemoryDataProvider.gson.fromJson(
                proxyString,
                Proxy::class.java
            )
            DebugLog.logMessage(TAG) { "interface proxy: $proxy" }
            proxy
        } catch (e: Exception) {
            DebugLog.logMessageWithError(TAG, { "failed to parse proxy: $proxyString" }, e)
            null
        }
    }

    /**
     * 获取API数据
     *
     * @return
     */
    suspend fun apiGetAllServers(): AllServers2?  {

        // Races three routes to the same endpoint and keeps whichever completes first; its body,
        // or null, is the result.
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
                            apiService.getAllServers(DeviceInfo.getInstance().context.packageName, 0).also {
                                succeeded = true
                                DebugLog.logMessage("apiGetAllServers") { "route 0: ${System.currentTimeMillis() - requestStart}ms" }
                            }
                        } catch (e: Exception) {
                            failed = true
                            // Holds the exception of whichever route failed last when the catch
                            // runs. It is reported with the timing if no response won.
                            error = e
                            throw e
                        }
                    },
                    GlobalScope.async {
                        try {
                            apiService.getAllServers(DeviceInfo.getInstance().context.packageName, 1).also {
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
                            apiService.getAllServers(DeviceInfo.getInstance().context.packageName, 2).also {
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
        // Reports the endpoint path, the current VPN state, and either the winning response or the
        // error, with the total elapsed milliseconds.
        BuryingPoint.INSTANCE.apiCallResult("/pa/v3/dist", VpnRepository.getInstance().isConnected(), response ?: error, endTime - startTime)

        if (response != null) {
            DebugLog.logMessage(TAG) { "servers: ${response?.body()}" }
        }
        // Retrofit's body() is null for a non-successful response, so a fast error response also
        // yields null here.
        return response?.body()
    }

    /**
     * 连接指定城市并测试服务器
     */
    private fun connectAsync(
        context: Context, server: CityWithOneServerVo?
    ): Deferred<Triple<Proxy, CityWithOneServerVo, Server>?> {

        // Runs on the IO dispatcher. It first turns the city into a proxy and server pair, then
        // pings it; a missing city or a failed decode gives null without pinging.
        return GlobalScope.async(Dispatchers.IO) {
            val pair = connectAsyncLite(context, server).await()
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
            // A null context or city gives null at once; otherwise this waits for the decoded
            // proxy of the city's first server.
            if (context == null || server == null) null else getAvailableProxyAsync(context, server).await()
        }
    }

    /**
     * 按类型获取服务器列表
     */
    private fun filterServers(
        servers: AllServers2?, isPremium: Boolean
    ): List<CityWithOneServerVo>? {
        // Chooses the premium or normal list; a null server list gives null.
        return if (isPremium) servers?.premiumServers
        else servers?.normalServers
    }

    /**
     * 挑选出测试速度最快的服务器
     */
    suspend fun pickCityServer(
        servers: AllServers2?, isPremium: Boolean
    ): CityWithOneServerVo? {
        // cityNames are already lowercase, so this mapping changes nothing for them; both sides of
        // the comparison below use Locale.ENGLISH.
        val lowerCities = cityNames.map { it.lowercase(Locale.ENGLISH) }
        // Keeps only cities whose name matches the fixed list in the companion, in random order.
        val localCities = filterServers(servers, isPremium)?.filter {
            lowerCities.contains(it.cityName?.lowercase(Locale.ENGLISH))
        }?.shuffled()

        // No matching city returns a placeholder VO built with 1 and null/false fields instead of
        // null. Its cityId is what fetchServersForCity then uses as the target.
        if (localCities != null && localCities.size == 0) {
            return CityWithOneServerVo(1, null, null, null, null, null, false)
        }
        // A single match is returned without any speed test.
        if (localCities != null && localCities.size == 1) {
            return localCities.first()
        }

        // Each city gets a lazy speed-test job; the jobs start when select registers on them. If
        // localCities is null, only the timer below is raced.
        val deferredList: MutableList<Deferred<CityWithOneServerVo?>> = localCities?.map {
            GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
                testSpeed(it)
            }
        }?.toMutableList() ?: ArrayList()

        // 超时后返回空结果
        deferredList.add(GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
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
        // Null or empty input returns null at once, so no timer or ping is started.
        if (serverList == null || serverList.isEmpty()) return null
        // One lazy connect-and-ping job per city, plus an eagerly started timer of timeoutMillis
        // that completes with null.
        val deferredList = serverList.map {
            GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
                connectAsync(DeviceInfo.getInstance().context, it).await()
            }
        } + GlobalScope.async(Dispatchers.IO) {
            // 超时后返回空结果
            delay(timeoutMillis)
            null
        }

        // 按随机顺序等待，返回最先完成的结果
        val startTime = System.currentTimeMillis()
        // select is biased toward its first ready clause, so shuffling the registration order
        // randomises which city wins a tie. Any job completing first ends the select, including
        // one whose ping failed and gave null, or the timer.
        val firstResult = select<Triple<Proxy, CityWithOneServerVo, Server>?> {
            deferredList.shuffled().forEach {
                it.onAwait { it }
            }
        }

        // Fastest city, server and elapsed time are recorded only for a non-null result.
        if (firstResult != null && firstResult.first != null) {
            BuryingPoint.INSTANCE.setFastestCityId(firstResult.second.cityId)
            BuryingPoint.INSTANCE.setFastestServerId(firstResult.third.serverId)
            BuryingPoint.INSTANCE.setFastestCost(System.currentTimeMillis() - startTime)
        }
        return firstResult
    }

    /**
     * Turns an empty list into null so that ?: chains fall through to the next source.
     */
    private fun <T> List<T>.nullIfEmpty(): List<T>? {
        return if (this.isEmpty()) null else this
    }


    /**
     * Collects candidate servers and returns the first one that answers a ping,
     * or null when none does.
     */
    suspend fun fetchServersForCity(
        scope: CoroutineScope
    ): Triple<Proxy, CityWithOneServerVo, Server>? {
        // Starts a new metrics session; step() and setSelectType() calls below mark which path was
        // taken.
        BuryingPoint.INSTANCE.start()
        val startTime = System.currentTimeMillis()
        var time = System.currentTimeMillis()

        // 1. Use the cached server list, or fetch it from the API when missing or stale
        var staleCache: AllServers2? = SettingsStore.INSTANCE.allServers2
        // The API is called only when nothing is cached or the cache is stale. An invalid response
        // keeps the old cached list, which may be stale but present, and records step 100.
        if (staleCache == null || SettingsStore.INSTANCE.isAllServersStale()) {
            time = System.currentTimeMillis()
            val servers = apiGetAllServers()
            VpnManager.connectingListener?.reportUsage(
                "api get servers", System.currentTimeMillis() - time
            )
            if (AllServers2.isValid(servers)) {
                staleCache = servers
            } else {
                BuryingPoint.INSTANCE.step(100)
            }
        }

        // 2. Fall back to the built-in server data when the list is still invalid
        if (!AllServers2.isValid(staleCache)) {
            DebugLog.logMessage(TAG, { "server list invalid, using built-in data" })
            val baseServer = MemoryDataProvider.getEncodedData()
            val decode = withContext(Dispatchers.IO) {
                app.connection.servers.MemoryDataProvider.SyncAESEncrypt.decodeAsync(DeviceInfo.getInstance().context, baseServer, null).await()
            }
            withContext(Dispatchers.IO) {
                staleCache = app.connection.servers.MemoryDataProvider.gson.fromJson(decode, AllServers2::class.java)
            }
        }
        // Only a valid list is saved back; an invalid one leaves the stored value unchanged.
        if (AllServers2.isValid(staleCache)) SettingsStore.INSTANCE.allServers2 = staleCache

        val lastServer = SettingsStore.INSTANCE.userSelectServer
        val mcMap = MemoryDataProvider.getNetworkMap()
        val userMcc = app.device.info.DeviceInfo.getMcc()
        val targetServerMap = mcMap[userMcc] ?: emptyList()
        DebugLog.logMessage(TAG, { "last selected server: $lastServer" })

        val availableServerSpList = mutableListOf<CityWithOneServerVo>()
        val openApiServerSpList = mutableListOf<CityWithOneServerVo>()

        // The premium list is searched when the last choice was premium or is marked empty;
        // otherwise the normal list is searched.
        val isPremiumPending = lastServer?.isPremium == true || lastServer?.isEmpty ?: false
        val filterServers = filterServers(
            staleCache,
            isPremiumPending
        )

        // Stays null in the first branch, so that branch's candidates are pinged only in the final
        // step below.
        var pingServer: Triple<Proxy, CityWithOneServerVo, Server>?
        if (lastServer != null && !lastServer.isUnknown && !lastServer.isEmpty) {
            // Servers of the last selected city, else of the MCC cities, else of the United States
            filterServers?.filter { lastServer.cityId == it.cityId }?.nullIfEmpty()
                ?.take(retryCount + 1)?.let { servers ->
                    DebugLog.logMessage(TAG, { "last city servers: ${servers.size}" })
                    // Each let returns addAll's Boolean, which is never null, so the chain stops
                    // at the first non-empty group. Each group is capped at retryCount + 1
                    // entries; with retryCount 3, that is at most 4 servers from the last city.
                    availableServerSpList.addAll(servers)
                }
                ?: filterServers?.filter { targetServerMap.contains(it.cityId) }?.shuffled()?.nullIfEmpty()
                    ?.take(retryCount + 1)?.let { servers ->
                        DebugLog.logMessage(TAG, { "mcc city servers: ${servers.size}" })
                        availableServerSpList.addAll(servers)
                    }
                ?: filterServers?.filter { it.nation == "United States" }?.nullIfEmpty()?.shuffled()
                    ?.take(retryCount + 1)?.let { servers ->
                        DebugLog.logMessage(TAG, { "United States servers: ${servers.size}" })
                        availableServerSpList.addAll(servers)
                    }
            // Select type 0 marks the last-selected-city path.
            BuryingPoint.INSTANCE.setSelectType(0)
            pingServer = null
        } else {
            targetServerMap.isEmpty()
            var targetCityIds: List<Int> = targetServerMap
            var matchedByCountry = false
            // With service version 2, the MCC cities are widened to every city of their countries.
            // Country codes come from the abbreviations of the matching cities, and default to
            // "us" when none match.
            if (VpnManager.serviceVersion == 2) {
                // Map the MCC cities to country codes and look up the cities of those countries
                val countryCodes = filterServers?.filter { targetCityIds.contains(it.cityId) }
                    ?.distinctBy { it.abbreviation }?.map { it.abbreviation!! }?.nullIfEmpty()
                    ?: listOf("us")
                // The listener may replace the country codes; a null or empty answer keeps the
                // original codes.
                val countries = connectionListener?.filterHosts(userMcc, countryCodes)
                    ?.map { it.lowercase(Locale.ENGLISH) }?.nullIfEmpty()
                    ?: countryCodes
                val countryCityIds = filterServers
                    ?.filter { countries.contains(it.abbreviation?.lowercase(Locale.ENGLISH)) }
                    ?.distinctBy { it.cityId }?.map { it.cityId }?.nullIfEmpty()
                DebugLog.logMessage(TAG, {
                    "mcc cities: $targetCityIds, countries: $countryCodes -> $countries, cities: $countryCityIds"
                })
                // The country-based city ids replace the MCC ids only when at least one city
                // matched.
                if (!countryCityIds.isNullOrEmpty()) {
                    targetCityIds = countryCityIds
                    matchedByCountry = true
                }
            }
            DebugLog.logMessage(TAG, { "target cities: $targetCityIds" })
            if (targetCityIds.isNotEmpty()) {
                // Select type 4 means the cities were matched by country, type 2 means they came
                // straight from the MCC map.
                BuryingPoint.INSTANCE.setSelectType(if (matchedByCountry) 4 else 2)
            } else {
                DebugLog.logMessage(TAG, { "no target city, selecting the fastest server" })
                BuryingPoint.INSTANCE.setSelectType(1)
                BuryingPoint.INSTANCE.step(200)
                val fastestTime = System.currentTimeMillis()
                // With no target city, one city is picked by speed test; the premium list is used
                // only when the last choice is marked empty.
                val fastest = pickCityServer(staleCache, lastServer?.isEmpty == true)
                VpnManager.connectingListener?.reportUsage(
                    "the fastest server selected", System.currentTimeMillis() - fastestTime
                )
                DebugLog.logMessage(TAG, { "fastest server: $fastest" })
                // A null result leaves the target empty, so targetList is empty and
                // getFreeFastestCityServer returns null at once.
                targetCityIds = listOfNotNull(fastest?.cityId)
            }
            val pingTime = System.currentTimeMillis()
            val targetList = filterServers?.filter { targetCityIds.contains(it.cityId) } ?: emptyList()
            // Races every city of the target list; the winner's city is added below so the backup
            // step does not add it again.
            pingServer = getFreeFastestCityServer(targetList)
            VpnManager.connectingListener?.reportUsage(
                "ping proxy server=${pingServer?.third?.serverId}", System.currentTimeMillis() - pingTime
            )
            pingServer?.second?.let { availableServerSpList.add(it) }
        }

        // Backup candidates when nothing answered yet or too few servers were collected
        if (pingServer == null || availableServerSpList.size < retryCount + 1) {
            // Backup chain, again stopped by the first non-empty group because addAll's Boolean is
            // non-null. First: up to retryCount unused MCC cities into openApiServerSpList. Next:
            // up to retryCount + 1 other cities of the last choice's nation into
            // availableServerSpList. Last: up to retryCount unused United States cities into
            // openApiServerSpList.
            filterServers?.filter { targetServerMap.contains(it.cityId) && !availableServerSpList.contains(it) }
                ?.shuffled()?.nullIfEmpty()?.take(retryCount)
                ?.let { openApiServerSpList.addAll(it) }
                ?: filterServers?.filter {
                    lastServer?.nation == it.nation && lastServer?.cityName != null &&
                            lastServer.cityName != it.cityName && !availableServerSpList.contains(it)
                }?.shuffled()?.nullIfEmpty()?.take(retryCount + 1)?.let { servers ->
                    DebugLog.logMessage(TAG, { "same country servers: ${servers.size}" })
                    availableServerSpList.addAll(servers.shuffled())
                }
                ?: filterServers?.filter { it.nation == "United States" && !availableServerSpList.contains(it) }
                    ?.nullIfEmpty()?.shuffled()?.take(retryCount)
                    ?.let { openApiServerSpList.addAll(it) }
        }

        BuryingPoint.INSTANCE.step(600)
        // Available candidates come before backups, and the total is capped at retryCount + 1.
        // With retryCount 3, two available and three backup cities give the two plus the first two
        // backups.
        val finalList = (availableServerSpList + openApiServerSpList).take(retryCount + 1)
        DebugLog.logMessage(TAG, { "servers to ping: $finalList" })
        // Reached when the first branch was taken or the target ping gave null.
        if (pingServer == null) {
            // Ping the servers of the last selected city first, then the rest
            val lastCityList = finalList.filter { it.cityId == lastServer?.cityId }
            val pingTime = System.currentTimeMillis()
            // The last city's candidates are raced on their own first; only when that race gives
            // null are the remaining cities raced.
            pingServer = getFreeFastestCityServer(lastCityList)
                ?: getFreeFastestCityServer(finalList.filter { it.cityId != lastServer?.cityId })
            VpnManager.connectingListener?.reportUsage(
                "ping proxy server=${pingServer?.third?.serverId}", System.currentTimeMillis() - pingTime
            )
        }
        if (pingServer == null) {
            // After a complete failure, the server list is refreshed in the background without
            // waiting, so a later attempt can use it.
            GlobalScope.launch(Dispatchers.IO) {
                apiGetAllServers()
            }
        }
        VpnManager.connectingListener?.reportUsage(
            "fetch servers end", System.currentTimeMillis() - startTime
        )
        return pingServer
    }

    /**
     * Decodes the first server of a city into a Proxy and returns it paired with that server. It
     * returns null when the server is already marked unavailable, fails to decode twice, or is
     * expired or disabled.
     */
    fun getAvailableProxyAsync(
        context: Context,
        vo: CityWithOneServerVo
    ): Deferred<Pair<Proxy, ServersList.Server>?> = GlobalScope.async {
        // An unavailable first candidate means there is nothing to try
        val server: ServersList.Server =
            (if (vo.servers?.firstOrNull()?.isUnavailable != true) vo.servers?.firstOrNull() else null)
                ?: return@async null
        // decodeAsync is given the trimmed config and no further argument; its result feeds the
        // JSON parse.
        var decoded: String? = app.connection.servers.MemoryDataProvider.SyncAESEncrypt
            .decodeAsync(context, server.config?.trim(), null).await()
        DebugLog.logMessage(TAG) { "$decoded" }
        val start = System.currentTimeMillis()
        // On a parse failure, the failure is reported and the decode and parse are tried exactly
        // once more. A second failure is logged and gives null.
        val proxy = try {
            app.connection.servers.MemoryDataProvider.gson.fromJson(decoded, Proxy::class.java)
        } catch (e: Exception) {
            VpnManager.connectingListener?.reportUsage(
                "decode candidate server error=${e.message}", System.currentTimeMillis() - start
            )
            DebugLog.logError(TAG, e)
            try {
                decoded = app.connection.servers.MemoryDataProvider.SyncAESEncrypt
                    .decodeAsync(context, server.config?.trim(), null).await()
                app.connection.servers.MemoryDataProvider.gson.fromJson(decoded, Proxy::class.java)
            } catch (e2: Exception) {
                DebugLog.logError(VpnRepository.getTag(), e2)
                null
            }
        }
        if (proxy != null) {
            VpnManager.connectingListener?.reportUsage(
                "decode candidate server to proxy=${vo.servers?.firstOrNull()?.serverId}",
                System.currentTimeMillis() - start
            )
        }
        proxy?.abbreviation = vo.abbreviation
        // Expired or disabled proxies mark the server unavailable. Later calls for the same city
        // then return null at the first check without decoding again.
        if (proxy?.isExpired == true || proxy?.isDisabled == true) {
            server.isUnavailable = true
            return@async null
        }
        proxy?.let { Pair(it, server) }
    }

    fun registerConnectionListener(listener: ConnectingListener) {
        // The assignment is posted to the main dispatcher, so connectionListener is still
        // unchanged when this function returns.
        GlobalScope.launch(Dispatchers.Main) {
            connectionListener = listener
        }
    }

    fun setRetryCount(count: Int) {
        // Limits how many candidates are collected: groups take retryCount or retryCount + 1
        // cities, and the final list takes retryCount + 1.
        retryCount = count
    }

    fun setTimeoutMillis(millis: Long) {
        // Bounds both the null timer in getFreeFastestCityServer and the total retry time of
        // testPing3.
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
        if (proxy == null) {
            return if (succeeded) server else null
        }
        // The whole test gets timeoutMillis of budget, measured from startTime. remaining is
        // recomputed from the clock after every round.
        val timeout = timeoutMillis
        var remaining = timeout
        var networkLost = false
        var finished = false
        val startTime = System.currentTimeMillis()

        // Each round fetches the proxy status and, when the status says available, opens a TCP
        // connection. The loop ends on success, on a definite failure, or when the budget runs
        // out.
        while (remaining > 0 && !finished) {
            // 网络不可用时等待后重试
            if (remaining > 0 && networkLost) {
                // After a connect error with no network, waits at most 2000 ms, and never more
                // than the budget left, before trying again.
                val wait = min(max(remaining, 0L), 2000L)
                delay(wait)
                remaining -= wait
            }
            if (remaining <= 0) break

            // Each status fetch is limited to 7000 ms; a timeout gives null. A null, unsuccessful
            // or bodyless response just starts another round while budget remains.
            val response = withTimeoutOrNull(7000L) {
                ProxyStatusFetcher(proxy, Ref.BooleanRef(), this@ConnectionRepository, Ref.BooleanRef(), server).fetchStatus()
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
                            socket = ProtectedSocketFactory.createSocket(false)
                            // The connect timeout is the remaining budget but never below 2000 ms.
                            // For example, 500 ms left still allows a 2000 ms connect.
                            socket.connect(InetSocketAddress(proxy.host, proxy.port), max(remaining.toInt(), 2000))
                            DebugLog.logMessage(TAG) {
                                "ping ${proxy.host} ok, api ${elapsed}ms, connect ${System.currentTimeMillis() - connectStart}ms"
                            }
                            succeeded = true
                            server.third.isUnavailable = !succeeded
                            finished = true
                        } catch (e: Exception) {
                            // A connect error counts as final only while the network is available.
                            // Without a network, the loop waits and retries instead.
                            networkLost = !NetworkRepository.isNetworkAvailable()
                            if (!networkLost) {
                                succeeded = false
                                DebugLog.logMessageWithError(TAG, { "ping ${proxy.host} failed" }, e)
                                server.third.isUnavailable = !succeeded
                                finished = true
                            }
                        } finally {
                            if (socket != null) {
                                socket.closeQuietly()
                            }
                        }
                    } else {
                        // The status answered but says the proxy is not available, so the test
                        // stops as failed.
                        finished = true
                    }
                }
            }
            remaining = max(timeout - (System.currentTimeMillis() - startTime), 0L)
        }

        // Reporting is posted to the main dispatcher with the leftover budget and the outcome, and
        // is not awaited.
        GlobalScope.launch(Dispatchers.Main) {
            PingResultReporter(Ref.LongRef().apply { element = remaining }, this@ConnectionRepository,
                Ref.BooleanRef().apply { element = succeeded }, server).report()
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
        // The decode time here is not counted against the 6-second budget, which starts only once
        // a proxy is in hand.
        val pair = connectAsyncLite(DeviceInfo.getInstance().context, server).await()
        var connected = false
        var remaining = 6000L
        val proxy = pair?.first
        if (pair != null && proxy != null) {
            DebugLog.logMessage(TAG) { "testSpeed ${server.cityName}: ${proxy.host}, connected $connected, remaining $remaining" }
            val startTime = System.currentTimeMillis()
            remaining = 6000 - (System.currentTimeMillis() - startTime)
            var socket: Socket? = null
            var networkLost = false

            // Retries the TCP connect within the budget; each connect may use all the time that
            // remains.
            while (remaining > 0) {
                // 网络不可用时等待后重试
                if (networkLost) {
                    val wait = min(max(remaining, 0L), 2000L)
                    delay(wait)
                    remaining -= wait
                }
                if (remaining <= 0) break

                try {
                    socket = ProtectedSocketFactory.createSocket(false)
                    socket.connect(InetSocketAddress(proxy.host, proxy.port), remaining.toInt())
                    connected = true
                    pair.second?.isUnavailable = !connected
                    break
                } catch (e: Exception) {
                    // As in testPing3, an error while the network is down leads to a wait and a
                    // retry instead of marking the server unavailable.
                    networkLost = !NetworkRepository.isNetworkAvailable()
                    if (!networkLost) {
                        DebugLog.logMessageWithError(TAG, { "testSpeed ${proxy.host} failed" }, e)
                        pair.second?.isUnavailable = true
                    }
                } finally {
                    if (socket != null) {
                        socket.closeQuietly()
                    }
                }

                remaining = max(6000 - (System.currentTimeMillis() - startTime), 0L)
                val testedServer = pair.second
                // A server marked unavailable sleeps out the rest of the budget before stopping. A
                // failing city therefore finishes near 6 seconds and loses the race in
                // pickCityServer to any city that connected.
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

        // The input city is returned whether or not the connect worked; pickCityServer judges
        // cities only by when this returns.
        return  server
    }

    companion object {
        private var _instance: ConnectionRepository? = null

        val TAG: String = ConnectionRepository::class.java.simpleName

        /**
         * Created lazily on first access. The lock is taken only while no instance exists, and the
         * null check is repeated inside it.
         */
        val instance: ConnectionRepository
            get() {
                if (_instance == null) {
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
         * Fixed list of city names, in lowercase, that pickCityServer speed-tests when no target
         * city is known.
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
