package app.connection.servers

import app.tunnel.util.DebugLog
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList.Server
import app.memory.data.MemoryDataProvider
import app.analysis.BuryingPoint
import app.device.info.DeviceInfo
import app.net.api.VpnManager2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Picks a server for connecting. It tries the user's last city first, then cities mapped from the
 * device MCC, then a fallback country. Timings for each step are reported to the connecting
 * listener.
 */
class ConnectionRepository {

    /**
     * Collects candidate servers and returns the first one that answers a ping,
     * or null when none does.
     */
    suspend fun fetchServersForCity(
        scope: CoroutineScope
    ): Pair<CityWithOneServerVo, Server>? {
        BuryingPoint.instance.start()
        val startTime = System.currentTimeMillis()
        var time = System.currentTimeMillis()

        // 1. Use the cached server list, or fetch it from the API when missing or stale
        var staleCache: AllServers2? = SettingsStore.allServers2
        if (staleCache == null || SettingsStore.isAllServersStale()) {
            time = System.currentTimeMillis()
            val servers = fetchAllServers()
            VpnManager2.instance.connectingListener?.reportUsage(
                "api get servers", System.currentTimeMillis() - time
            )
            // An invalid API response leaves the old cached list in place, even a stale one. Only
            // step 100 is recorded.
            if (AllServers2.isValid(servers)) {
                staleCache = servers
            } else {
                BuryingPoint.instance.step(100)
            }
        }

        // 2. Fall back to the built-in server data when the list is still invalid
        if (!AllServers2.isValid(staleCache)) {
            DebugLog.showToast(TAG, { "server list invalid, using built-in data" })
            val baseServer = MemoryDataProvider.shared.encodedData
            val decode = withContext(Dispatchers.IO) {
                baseServer
            }
            withContext(Dispatchers.IO) {
                staleCache = parseServers(decode)
            }
        }
        // Whichever list was chosen is written back, so the next call reuses it until it goes
        // stale.
        SettingsStore.allServers2 = staleCache

        val lastServer = SettingsStore.userSelectServer
        val mcMap = MemoryDataProvider.shared.networkMap
        val userMcc = DeviceInfo.instance.mcc
        val targetServerMap = mcMap[userMcc] ?: emptyList()
        DebugLog.showToast(TAG, { "last selected server: $lastServer" })

        val availableServerSpList = mutableListOf<CityWithOneServerVo>()
        val openApiServerSpList = mutableListOf<CityWithOneServerVo>()

        // A null last server gives false here, so only a known premium or empty last selection
        // widens the filter.
        val isPremiumPending = lastServer?.isPremium == true || lastServer?.isEmpty() ?: false
        val filterServers = filterServers(
            staleCache,
            isPremiumPending
        )

        var pingServer: Pair<CityWithOneServerVo, Server>?
        if (lastServer != null && !lastServer.isUnknown() && !lastServer.isEmpty()) {
            // Servers of the last selected city, else of the MCC cities, else of the United States
            filterServers?.filter { lastServer.cityId == it.cityId }?.orNullIfEmpty()
                ?.take(getRetryCount() + 1)?.let { servers ->
                    DebugLog.showToast(TAG, { "last city servers: ${servers.size}" })
                    // addAll returns a non-null Boolean, so the next alternative runs only when
                    // this filter leaves nothing. With a retry count of 2, at most 3 servers are
                    // taken.
                    availableServerSpList.addAll(servers)
                }
                ?: filterServers?.filter { targetServerMap.contains(it.cityId) }?.shuffled()?.orNullIfEmpty()
                    ?.take(getRetryCount() + 1)?.let { servers ->
                        DebugLog.showToast(TAG, { "mcc city servers: ${servers.size}" })
                        availableServerSpList.addAll(servers)
                    }
                ?: filterServers?.filter { it.country == "United States" }?.orNullIfEmpty()?.shuffled()
                    ?.take(getRetryCount() + 1)?.let { servers ->
                        DebugLog.showToast(TAG, { "United States servers: ${servers.size}" })
                        availableServerSpList.addAll(servers)
                    }
            BuryingPoint.instance.setSelectType(0)
            // This branch only collects candidates. Pinging happens below, once backups are added.
            pingServer = null
        } else {
            targetServerMap.isEmpty()
            var targetCityIds: List<Int> = targetServerMap
            var matchedByCountry = false
            // In this mode the MCC cities are widened to every listed city of their countries.
            if (VpnManager2.instance.serverSelectMode == 2) {
                // Map the MCC cities to country codes and look up the cities of those countries
                val countryCodes = filterServers?.filter { targetCityIds.contains(it.cityId) }
                    ?.distinctBy { it.countryCode }?.map { it.countryCode!! }?.orNullIfEmpty()
                    ?: listOf("us")
                // The mapper result replaces the codes only when it is non-null and non-empty.
                // Lowercasing with Locale.ENGLISH keeps the match independent of the device
                // locale.
                val countries = countryMapper?.getCountries(DeviceInfo.instance.mcc, countryCodes)
                    ?.map { it.lowercase(Locale.ENGLISH) }?.orNullIfEmpty()
                    ?: countryCodes
                val countryCityIds = filterServers
                    ?.filter { countries.contains(it.countryCode?.lowercase(Locale.ENGLISH)) }
                    ?.distinctBy { it.cityId }?.map { it.cityId }?.orNullIfEmpty()
                DebugLog.showToast(TAG, {
                    "mcc cities: $targetCityIds, countries: $countryCodes -> $countries, cities: $countryCityIds"
                })
                // If no listed city belongs to those countries, the plain MCC cities stay as
                // targets.
                if (!countryCityIds.isNullOrEmpty()) {
                    targetCityIds = countryCityIds
                    matchedByCountry = true
                }
            }
            DebugLog.showToast(TAG, { "target cities: $targetCityIds" })
            if (targetCityIds.isNotEmpty()) {
                BuryingPoint.instance.setSelectType(if (matchedByCountry) 4 else 2)
            } else {
                DebugLog.showToast(TAG, { "no target city, selecting the fastest server" })
                BuryingPoint.instance.setSelectType(1)
                BuryingPoint.instance.step(200)
                val fastestTime = System.currentTimeMillis()
                val fastest = findFastestServer(staleCache, lastServer?.isEmpty() == true)
                VpnManager2.instance.connectingListener?.reportUsage(
                    "the fastest server selected", System.currentTimeMillis() - fastestTime
                )
                DebugLog.showToast(TAG, { "fastest server: $fastest" })
                // Only the fastest server's city is kept, so every filtered server in that city is
                // pinged.
                targetCityIds = listOf(fastest.cityId)
            }
            val pingTime = System.currentTimeMillis()
            val targetList = filterServers?.filter { targetCityIds.contains(it.cityId) } ?: emptyList()
            pingServer = pingServers(targetList)
            VpnManager2.instance.connectingListener?.reportUsage(
                "ping proxy server=${pingServer?.second?.id}", System.currentTimeMillis() - pingTime
            )
            pingServer?.first?.let { availableServerSpList.add(it) }
        }

        // Backup candidates when nothing answered yet or too few servers were collected
        if (pingServer == null || availableServerSpList.size < getRetryCount() + 1) {
            // Servers already collected are excluded to avoid duplicates. MCC and fallback-country
            // backups go to the second list, while same-country servers in other cities join the
            // first.
            filterServers?.filter { targetServerMap.contains(it.cityId) && !availableServerSpList.contains(it) }
                ?.shuffled()?.orNullIfEmpty()?.take(getRetryCount())
                ?.let { openApiServerSpList.addAll(it) }
                ?: filterServers?.filter {
                    lastServer?.country == it.country && lastServer?.city != null &&
                            lastServer.city != it.city && !availableServerSpList.contains(it)
                }?.shuffled()?.orNullIfEmpty()?.take(getRetryCount() + 1)?.let { servers ->
                    DebugLog.showToast(TAG, { "same country servers: ${servers.size}" })
                    availableServerSpList.addAll(servers.shuffled())
                }
                ?: filterServers?.filter { it.country == "United States" && !availableServerSpList.contains(it) }
                    ?.orNullIfEmpty()?.shuffled()?.take(getRetryCount())
                    ?.let { openApiServerSpList.addAll(it) }
        }

        BuryingPoint.instance.step(600)
        // Primary candidates come before backups. With a retry count of 2, two primaries plus
        // three backups yield both primaries and one backup.
        val finalList = (availableServerSpList + openApiServerSpList).take(getRetryCount() + 1)
        DebugLog.showToast(TAG, { "servers to ping: $finalList" })
        if (pingServer == null) {
            // Ping the servers of the last selected city first, then the rest
            val lastCityList = finalList.filter { it.cityId == lastServer?.cityId }
            val pingTime = System.currentTimeMillis()
            pingServer = pingServers(lastCityList)
                ?: pingServers(finalList.filter { it.cityId != lastServer?.cityId })
            VpnManager2.instance.connectingListener?.reportUsage(
                "ping proxy server=${pingServer?.second?.id}", System.currentTimeMillis() - pingTime
            )
        }
        if (pingServer == null) {
            // This refresh is not awaited. The method still returns null right away.
            GlobalScope.launch(Dispatchers.IO) {
                fetchAllServers()
            }
        }
        VpnManager2.instance.connectingListener?.reportUsage(
            "fetch servers end", System.currentTimeMillis() - startTime
        )
        return pingServer
    }

    private fun parseServers(raw: String): AllServers2? = null
}
