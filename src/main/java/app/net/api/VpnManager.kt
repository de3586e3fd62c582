/*
 * Drives the VPN layer. install sets up the stores and repositories once, and every later call
 * except registerUsageListener, apiGetServers and getProcessName first checks that install ran.
 * connect, changeServer, disconnect and the two register calls are queued on one single-thread
 * dispatcher and act on VpnRepository there, while setBypassApps, setAutoReconnect and the suspend
 * server checks run on the caller's thread. connect and changeServer record the chosen city in
 * SettingsStore before handing over. checkServerConnection and ping decode a server's config into
 * a Proxy for ProxyChecker.
 */
package app.net.api

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.util.Log
import app.analysis.BuryingPoint
import app.connection.servers.InstallReferrerRepository
import app.connection.servers.LocationRepository
import app.connection.servers.MemoryDataProvider
import app.connection.servers.ProxyChecker
import app.connection.servers.SettingsStore
import app.connection.servers.VpnRepository
import app.connection.servers.ConnectionRepository
import app.memory.data.DeviceInfo
import app.memory.data.MemoryDataProvider as MemoryRegistry
import app.net.api.server.Server
import app.net.api.server.ServersList
import app.tunnel.util.DebugLog
import com.miderex.core.model.Proxy
import com.miderex.sdk.AppVpnService
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.net.NetworkRepository
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object VpnManager {
    /**
     * applyConfig logs versionName during install.
     */
    val versionCode: Int
        get() = 350
    val versionName: String
        get() = "Release 1.0.350"

    /**
     * Holds the UsageListener from registerUsageListener and is set directly on the caller's
     * thread; the listener checks before connect consult VpnRepository, not this field.
     */
    var connectingListener: UsageListener? = null
        private set
    /**
     * Set once by install and never reset.
     */
    private val installed = AtomicBoolean(false)
    /**
     * One thread, so work launched by connect, changeServer, disconnect and the register calls
     * runs one at a time in the order it was submitted. Registering a listener before connect
     * therefore takes effect before connect's own listener check runs.
     */
    private val scope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Starts at 1 and takes the value passed to connect or changeServer when their queued work
     * runs.
     */
    var serviceVersion = 1
        private set

    /**
     * Throws IllegalStateException until a queued registerConnectingListener has registered a
     * listener with VpnRepository.
     */
    private fun checkConnectingListener() {
        if (!VpnRepository.getInstance().hasConnectionListener()) {
            throw IllegalStateException("Please register a VpnManager.registerConnectingListener() before connect")
        }
    }

    private fun checkInstalled() {
        if (!installed.get()) {
            throw IllegalStateException("can't perform this action before VpnManage.install()")
        }
    }

    /**
     * Reads the cached list first and falls back to getLocalAllServers only on null; null from
     * both gives null, which RecommendServers turns into no groups.
     */
    suspend fun apiGetServers(): ServersList? {
        val serverList = LocationRepository.getInstance().getAllServers()
        // Refresh only happens when nothing is cached; a cached empty list is returned as is.
        return serverList?.toServerGroups() ?: LocationRepository.getInstance().getLocalAllServers()?.toServerGroups()
    }

    /**
     * Reads the package's own certificates with GET_SIGNATURES and maps each to its hashCode,
     * keeping the package's order.
     */
    private fun getSignatureHashes(
        context: Context
    ): List<Int> {
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNATURES
        )
        val signatures = packageInfo.signatures
        for (i in signatures.indices) {
            // Logs every signature hash at error level on each call.
            Log.e("app", "Signature hashcode : " + signatures[i].hashCode())
        }
        return signatures.map { it.hashCode() }
    }

    /**
     * Passes the app context, its assets, this process's name (which may be null) and the
     * signature hashes to checkSignatureOrThrow; install calls it after MemoryRegistry.initialize
     * and the LocationRepository refresh call.
     */
    private fun initSdk(context: Context) {
        val resourcesAssets = context.resources.assets
        val processName = getProcessName()
        MemoryDataProvider.SyncAESEncrypt.checkSignatureOrThrow(
            context,
            resourcesAssets,
            processName,
            getSignatureHashes(context)
        )
    }

    // Called at the end of install(); does nothing.
    private fun onInstalled(context: Context) {

    }

    private fun applyConfig(config: ConnectionConfig) {
        // Nullable settings overwrite the stored value only when set; retry count, timeout and
        // cache time are always applied.
        config.autoReconnect?.let { SettingsStore.INSTANCE.isNotificationEnabled = it }
        ConnectionRepository.instance.setRetryCount(config.retryCount)
        ConnectionRepository.instance.setTimeoutMillis(config.timeoutMillis)
        Log.i("VpnManager", "vpn version=$versionName")
    }

    fun install(
        context: Application,
        vpnServiceClazz: Class<out AppVpnService>,
        builder: ConnectionConfigBuilder
    ) {
        // The flag is set before any setup runs, so a concurrent second call returns while the
        // first is still initialising, and a failure part-way leaves it set, so every later
        // install call is a no-op. Config passed to later calls is ignored.
        if (!installed.compareAndSet(false, true)) {
            return
        }

        // DeviceInfo gets the context first, because setBypassApps, setAutoReconnect,
        // checkServerConnection and ping read DeviceInfo.getInstance().context.
        DeviceInfo.getInstance().let {
            it.withContext(context)
            it.withPreferences(context)
        }
        applyConfig(builder.build())
        // creates the network repository singleton
        NetworkRepository.getInstance()
        // Starts the install-referrer lookup with the application context; its return value is not
        // used here.
        InstallReferrerRepository.getInstance()
            .getInstallReferrer(context)

        VpnRepository.getInstance().setVpnServiceClass(vpnServiceClazz)

        // MemoryRegistry is app.memory.data.MemoryDataProvider under an alias, separate from the
        // app.connection.servers.MemoryDataProvider that initSdk uses; it reads its asset through
        // the DeviceInfo context set above.
        MemoryRegistry.initialize()
        LocationRepository.getInstance().refresh()
        initSdk(context)

        onInstalled(context)

        // Reached at most once per process, since the flag at the top stops every repeat.
        BuryingPoint.INSTANCE.sdkInitCount()
    }

    /**
     * Returns as soon as the work is queued; nothing reports the outcome to the caller, and
     * exceptions surface on the executor thread.
     */
    fun connect(context: Context, server: Server?,
                isPremium :Boolean,serviceVersion : Int) {
        checkInstalled()
        GlobalScope.launch(scope) {
            // This runs inside the launched coroutine, so a missing listener throws on the
            // executor thread and is reported through GlobalScope's uncaught handler, not to the
            // caller of connect.
            checkConnectingListener()
            // Returns without doing anything while a session is up or being set up, so a repeated
            // connect never reaches toggleVpn.
            if (VpnRepository.getInstance()
                    .isConnected() || VpnRepository.getInstance().isConnecting()
            ) {
                // return@launch ends only this queued work; the caller of connect has already
                // returned.
                return@launch
            }
            // With no server given, the premium flag picks between the premium and the empty
            // placeholder city.
            val selectCity = if (server == null) {
                if (isPremium) {
                    CityWithOneServerVo.empty
                } else {
                    CityWithOneServerVo.unknown
                }
            } else {
                // Wraps the server in a one-server city; link is always null, and the unnamed null
                // fills the sixth parameter, after abbreviation.
                CityWithOneServerVo(
                    cityId = server.cityId,
                    servers = listOf(
                        com.miderex.sdk.connection.model.ServersList.Server(
                            serverId = server.serverId,
                            config = server.config,
                            link = null,
                            rating = server.rating
                        )
                    ),
                    cityName = server.cityName,
                    nation = server.nation,
                    abbreviation = server.abbreviation,
                    null,
                    isPremium = server.isPremium
                )
            }
            // Replaces any earlier selection, but only on a connect that passed the state check.
            SettingsStore.INSTANCE.userSelectServer = selectCity
            // Written just before the toggle on the executor thread, so readers see the new value
            // only once this queued work runs.
            VpnManager.serviceVersion = serviceVersion
            // Reached only when the session is neither connected nor connecting, the state that
            // disconnect treats as having nothing to stop.
            VpnRepository.getInstance().toggleVpn(context)
        }
    }


    /**
     * Unlike connect, there is no state check: the selection and serviceVersion are overwritten
     * and changePhysicsVpnServerFromAnyWhere is called even when no session is up.
     */
    public fun changeServer(context: Context, server: Server?,  isPremium: Boolean,
                            serviceVersion: Int
     ) {
        checkInstalled()
        GlobalScope.launch(scope) {
            // As in connect, the check runs after queued work such as a pending
            // registerConnectingListener.
            checkConnectingListener()
            // Same mapping as connect: a null server picks a placeholder by isPremium, and any
            // other server becomes a one-server city.
            val selectCity = if (server == null) {
                if (isPremium) CityWithOneServerVo.empty else CityWithOneServerVo.unknown
            } else {
                CityWithOneServerVo(
                    cityId = server.cityId,
                    servers = listOf(
                        com.miderex.sdk.connection.model.ServersList.Server(
                            serverId = server.serverId,
                            config = server.config,
                            link = null,
                            rating = server.rating
                        )
                    ),
                    cityName = server.cityName,
                    nation = server.nation,
                    abbreviation = server.abbreviation,
                    null,
                    isPremium = server.isPremium
                )
            }
            SettingsStore.INSTANCE.userSelectServer = selectCity
            VpnManager.serviceVersion = serviceVersion
            VpnRepository.getInstance().changePhysicsVpnServerFromAnyWhere(context
            )

        }
    }

    /**
     * Needs no registered listener, so it can run before any registration; the userStop event is
     * recorded only when a toggle follows.
     */
    fun disconnect(context: Context) {
        checkInstalled()
        GlobalScope.launch(scope) {
            // With no session up or being set up there is nothing to stop, and a toggle would
            // start one.
            if (!VpnRepository.getInstance().isConnected() && !VpnRepository.getInstance().isConnecting()) {
                return@launch
            }
            BuryingPoint.INSTANCE.userStop()
            VpnRepository.getInstance().toggleVpn(context)
        }
    }


    /**
     * Runs on the caller's thread rather than the queue, so it can overtake queued connect work.
     * The list is stored first, then pushed to VpnRepository with the context DeviceInfo received
     * during install.
     */
    fun setBypassApps(bypassApps: ArrayList<String>) {
        checkInstalled()
        SettingsStore.INSTANCE.lastNotUsingProxyApps = bypassApps
        VpnRepository.getInstance().changeVpnSettings(
            DeviceInfo.getInstance().context,
            bypassApps
        )
    }

    /**
     * Writes the same SettingsStore flag that applyConfig fills from autoReconnect, then has
     * VpnRepository apply the notification settings, all on the caller's thread.
     */
    fun setAutoReconnect(enable: Boolean) {
        checkInstalled()
        SettingsStore.INSTANCE.isNotificationEnabled = enable
        VpnRepository.getInstance().changeNotificationSettings(
            DeviceInfo.getInstance().context
        )
    }

    /**
     * checkInstalled throws on the caller's thread before anything is queued; the registration
     * itself happens on the executor.
     */
    fun registerConnectingListener(callback: ConnectingListener) {
        checkInstalled()
        GlobalScope.launch(scope) {
            VpnRepository.getInstance().registerConnectionListener(callback)
        }
    }

    /**
     * Queued like the connecting listener, so it takes effect after any work submitted before it.
     */
    fun registerVpnStatusListener(callback: VpnEventListener) {
        checkInstalled()
        GlobalScope.launch(scope) {
            VpnRepository.getInstance().registerStatusListener(callback)
        }
    }

    /**
     * Neither queued nor checked against install; a later callback replaces the earlier one.
     */
    fun registerUsageListener(callback: UsageListener) {
        connectingListener = callback
    }


    /**
     * Both checks throw on the caller before any work starts. The config is trimmed and decoded on
     * the IO dispatcher, the decoded text is trimmed again and parsed into a Proxy, and
     * ProxyChecker.check gives the result; a null config reaches decodeAsync as null.
     */
    suspend fun checkServerConnection(server: Server): Int? {
        checkInstalled()
        checkConnectingListener()
        val decodeAsync =  withContext(Dispatchers.IO){
            MemoryDataProvider.SyncAESEncrypt.decodeAsync(DeviceInfo.getInstance().context, server.config?.trim(), null).await() }
        val proxy = withContext(Dispatchers.IO) {  MemoryDataProvider.gson.fromJson(
            decodeAsync?.trim(),
            Proxy::class.java
        )}
        return ProxyChecker.instance.check(proxy)
    }

    /**
     * Same decode-and-parse path as checkServerConnection; only the false second argument to check
     * differs.
     */
    suspend fun ping(server: Server): Int? {
        checkInstalled()
        checkConnectingListener()
        val decodeAsync =  withContext(Dispatchers.IO) {MemoryDataProvider.SyncAESEncrypt
            .decodeAsync(DeviceInfo.getInstance().context, server.config?.trim(), null).await() }
        val proxy = withContext(Dispatchers.IO) {  MemoryDataProvider.gson.fromJson(
            decodeAsync?.trim(),
            Proxy::class.java
        )}
        return ProxyChecker.instance.check(proxy, false)
    }

    //get process name by pid
    fun getProcessName(pid: Int? = Process.myPid()): String? {
        // From API 28 the platform call is used and pid is ignored; the other paths apply only
        // below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        // Below API 28 the reflective call reads the current process whatever pid is, so pid
        // matters only in the /proc fallback.
        var processName: String?
        try {
            // ActivityThread is a hidden framework class reached by reflection; its static method
            // is invoked with no receiver, and any failure is logged and leaves the name null.
            val declaredMethod = Class.forName("android.app.ActivityThread")
                .getDeclaredMethod(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) "currentProcessName" else "currentPackageName",
                )
            val invoke = declaredMethod.invoke(null)
            processName = invoke as? String
        } catch (e: Exception) {
            DebugLog.logError("AppApplication", e)
            processName = null
        }

        //Fallback
        if (TextUtils.isEmpty(processName)) {
            // Reached when reflection gave null or an empty name.
            var reader: BufferedReader? = null
            try {
                // A null pid gives the path "/proc/null/cmdline", which fails to open and makes
                // the method return null.
                reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
                processName = reader.readLine()
                if (processName != null) {
                    // Removes every character up to and including space from both ends, which
                    // strips the NUL bytes that end the cmdline entry.
                    processName = processName.trim { it <= ' ' }
                }
                // Returns null if the file is empty, since readLine then gives null.
                return processName
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                return null
            } finally {
                try {
                    reader?.close()
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }
            }
        }
        // The reflective name was non-empty and is returned as it is.
        return processName
    }
}
