/*
 * Runs a tunnel VPN as an Android VpnService, driven both by start-command intents and by a binder
 * interface for connect, disconnect, app-list changes, restarts and taking over another app's VPN
 * slot. A connect takes the single semaphore permit and starts the process launcher, protect
 * worker and traffic monitor. StartVpnAction then builds the tun descriptor and puts tun2socks and
 * the local DNS server on it. StopVpnAction gives the permit back, tears everything down and nulls
 * the shared fields. The actions share state only through the service's mutable fields, which the
 * companion's accessors also expose to outside helper functions. Every runningState assignment and
 * every traffic report is broadcast to the registered VpnCallback clients.
 */
package com.miderex.core

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.text.TextUtils
import app.tunnel.config.TunnelPaths
import app.tunnel.core.process.GuardedProcessPool
import app.connection.vpn.VpnServiceBinder
import app.proxy.DNSGuard
import app.proxy.LocalDnsServer
import app.proxy.ProcessLauncher
import app.proxy.TrafficMonitor
import app.proxy.Tun2SocksServer
import app.tunnel.util.DebugLog
import app.vpn.core.AppListProtectWorker
import app.vpn.core.stop.GetHostReference
import app.proxy.ProtectWorker
import app.vpn.core.ProxyCleanedMessage
import app.vpn.core.stop.ChangeVpnSettingsErrorHandler
import app.vpn.core.stop.ChangeVpnSettingsSetStatus
import app.vpn.core.stop.ClearOldProcessErrorHandler
import app.vpn.core.stop.FdScope
import app.vpn.core.stop.HandleConnectionUpdate
import app.vpn.core.stop.RestartVpnErrorHandler
import app.vpn.core.stop.changeSettings
import app.vpn.core.stop.handleConnectionFd
import app.vpn.core.stop.restartVpn
import app.vpn.core.stop.stopVpnRoutine
import app.vpn.ipc.VpnCallback
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import java.io.File
import java.util.concurrent.Executors
import java.io.FilenameFilter
import kotlin.concurrent.thread

/**
 * Subclasses must supply createConfigureIntent. Every open member is a hook with an empty or null
 * default, so a subclass that overrides none keeps only the user's block list and this app out of
 * the tunnel.
 */
@Suppress("ComplexMethod", "TooGenericExceptionThrown")
abstract class BaseVpnService : VpnService() {

    /**
     * Only logs; a process exiting from the pool neither stops the VPN nor changes runningState.
     */
    private val onGuardedProcessExit: () -> Unit = {
        DebugLog.logMessage(TAG) { "guarded process poll exit" }
    }

    /** 0 idle, 1 connecting, 2 connected, 3x stopping, 4 stopped; every change goes to the clients. */
    var runningState = 0
        set(value) {
            // The field is set before the broadcast so a client calling getActiveState from its
            // callback reads the new value. Every assignment is broadcast, even a repeated value.
            field = value
            broadcast { it.onStateChanged(value) }
        }

    /** The last command intent; its extras configure the next establish. */
    var lastIntent: Intent? = null

    /** Held from a connect until its disconnect, so a second connect waits for the teardown. */
    val semaphore = Semaphore(1)
    /**
     * runBlocking calls made with this context run as children of one SupervisorJob, so a failure
     * in one of them does not cancel the others.
     */
    val replaceScope: CoroutineContext = Dispatchers.IO + SupervisorJob()
    /**
     * Used only to hand back the semaphore permit away from the stopping thread.
     */
    val releaseContext: CoroutineContext = Dispatchers.Default
    val mainContext: CoroutineContext = Dispatchers.Main

    /**
     * Set when a connect starts and cleared by prepareService. StopVpnAction reads it for the
     * final report but leaves it set.
     */
    var currentProxy: Proxy? = null
    /**
     * Replaced, not merged, whenever a connect intent or ApplyAppListAction brings a non-null
     * list; a null list keeps the previous entries.
     */
    val blockAppList: MutableList<String> = ArrayList()
    /**
     * Written by StartVpnAction, ApplyAppListAction, SetupVpnAction and the companion setter. A
     * connect only reaches the connected state when this is non-null after StartVpnAction.
     */
    var vpnInterface: ParcelFileDescriptor? = null
    var ready = false
    var isDaemonNotification = true
    var allowReplacing = false
    @JvmField
    var configureIntent: PendingIntent? = null

    /**
     * Each of these workers is created by a connect or an action and set back to null by
     * StopVpnAction after the stop routine, so the next connect builds fresh instances.
     */
    var tunnelWatcher: Tun2SocksServer? = null
    var localDnsServer: LocalDnsServer? = null
    var processPool: GuardedProcessPool? = null
    var protectWorker: ProtectWorker? = null
    var dnsGuard: DNSGuard? = null
    var trafficMonitor: TrafficMonitor? = null
    var processLauncher: ProcessLauncher? = null

    /**
     * RemoteCallbackList drops a client's callback by itself when that client's process dies.
     */
    private val callbacks = RemoteCallbackList<VpnCallback>()
    private var realTimeTrafficLog: RealTimeTrafficLog? = null
    private var enableNotification = true
    private var connectedTime = 0L
    /**
     * Refreshed only by isTrafficActive, so reports carry the figures of the last poll; null until
     * the first poll of a session.
     */
    private var latestTraffic: Pair<Traffic, Boolean>? = null

    /**
     * Called once, in onCreate, before any command can need the configure intent.
     */
    abstract fun createConfigureIntent(): PendingIntent

    /**
     * These apps and those of getDisallowedApps are added to blockAppList each time an interface
     * is built.
     */
    open val notUsingProxyApps: List<String>?
        get() = null

    open fun getDisallowedApps(): MutableList<String>? = null
    open fun getSessionName(): String = "VPN"
    open fun resolveHost(host: String, requestAddress: String): MutableList<String>? = null
    /**
     * The local DNS server's callback lands here, with the resolved addresses copied into a
     * mutable list.
     */
    open fun insertHost(host: String, requestAddress: String, ips: MutableList<String>) {}
    /**
     * Called on the connecting coroutine just after state 1 is broadcast.
     */
    open fun onIntentReady(notification: PendingIntent?) {}
    open fun onIntentUpdated(notification: PendingIntent?) {}
    /**
     * Called on the start-command thread before the disconnect is queued, so it runs before the
     * teardown starts.
     */
    open fun onIntentCleared(notification: PendingIntent?) {}
    /**
     * The notification and replace commands call this only while the service is not connected.
     */
    open fun setConfigureIntent(notification: PendingIntent?) {}
    open fun showNotification(contentIntent: PendingIntent?, content: String, big: Boolean) {}
    /**
     * Runs inside StopVpnAction's blocking block, after stopVpnRoutine has returned.
     */
    open suspend fun closeResource() {}

    /** Readies the service for the next connect once a session has been torn down. */
    fun prepareService() {
        // Leaves runningState and the workers untouched; only the session figures are reset.
        currentProxy = null
        latestTraffic = null
        connectedTime = 0L
    }

    fun isEnableNotification(): Boolean = enableNotification

    /** Milliseconds since the tunnel came up, 0 when it is not up. */
    fun elapsedSinceUpdate(): Long = if (connectedTime == 0L) 0L else System.currentTimeMillis() - connectedTime

    /**
     * Null in every state but connected, so callers can tell "not connected" from "connected for 0
     * ms".
     */
    fun getTickElapsed(): Long? = if (runningState == 2) elapsedSinceUpdate() else null

    fun getCurrentProxyName(): String? = currentProxy?.name

    fun hasActiveProxy(): Boolean = runningState == 2 && currentProxy != null

    /** Reads the proxy's counters anew; true when they changed since the last read. */
    fun isTrafficActive(): Boolean {
        // With no traffic monitor the read is null, the cached snapshot is cleared and the result
        // is false.
        latestTraffic = trafficMonitor?.computeSpeed()
        return latestTraffic?.second == true
    }

    /** The figures of the last read: totals and speeds. */
    val trafficSnapshot: Pair<Traffic, Boolean>?
        get() = latestTraffic

    /** Sends the clients the running totals and the time connected. */
    fun reportTraffic() {
        if (runningState != 2) return
        // With no read yet, zero totals are sent rather than nothing; nothing is sent at all
        // unless connected.
        val traffic = latestTraffic?.first ?: Traffic()
        broadcast { it.reportTrafficTotal(traffic, currentProxy, elapsedSinceUpdate()) }
    }

    /** Sends the clients the session's realtime report number [index]. */
    fun reportTrafficLog(index: Int) {
        if (runningState != 2) return
        // Same fallback and connected-only rule as reportTraffic, plus the log object the connect
        // intent carried.
        val traffic = latestTraffic?.first ?: Traffic()
        broadcast { it.reportRealTimeTraffic(traffic, realTimeTrafficLog, elapsedSinceUpdate(), index) }
    }

    /** Tells the clients the session ended: its traffic, proxy, length and the disconnect reason. */
    fun notifyConnectionFinished(traffic: Traffic?, proxy: Proxy?, elapsed: Long, reason: Int) {
        // Sent in any state, with empty totals when the final read was null.
        broadcast { it.reportTraffic(traffic ?: Traffic(), proxy, reason, elapsed) }
    }

    /**
     * RemoteCallbackList allows one broadcast at a time, and beginBroadcast must be paired with
     * finishBroadcast, so callers from different threads are serialised here.
     */
    @Synchronized
    private fun broadcast(call: (VpnCallback) -> Unit) {
        val count = callbacks.beginBroadcast()
        try {
            for (i in 0 until count) {
                // One failing client is logged and skipped, so the rest still hear the event.
                try {
                    call(callbacks.getBroadcastItem(i))
                } catch (e: Exception) {
                    DebugLog.logError(TAG, e)
                }
            }
        } finally {
            // In finally, so an exception cannot leave the list stuck mid-broadcast.
            callbacks.finishBroadcast()
        }
    }

    override fun onCreate() {
        super.onCreate()
        configureIntent = createConfigureIntent()
    }

    override fun onBind(intent: Intent?): IBinder? {
        DebugLog.logMessage(TAG) { "onBind action=${intent?.action}" }
        // The system's own bind for the VPN interface gets VpnService's binder; any other bind
        // gets the app's control interface.
        return if (intent?.action == VpnService.SERVICE_INTERFACE) {
            super.onBind(intent)
        } else {
            object : VpnServiceBinder.Stub() {
                override fun getActiveState(): Int = runningState

                override fun registerCallback(callback: VpnCallback?) {
                    if (callback != null) callbacks.register(callback)
                }

                override fun startVpn() {
                    DebugLog.logMessage(TAG) {
                        "start establishing the vpn service at thread: ${Thread.currentThread().id}"
                    }
                    // Runs StartVpnAction alone on the binder thread. It rebuilds the interface
                    // and its servers without taking the semaphore or starting the launcher,
                    // protect worker and traffic monitor, as a connect intent does.
                    StartVpnAction().invoke()
                }

                override fun stopVpn(reason: Int) {
                    DebugLog.logMessage(TAG) {
                        "stop vpn service for $reason thread: ${Thread.currentThread().id}"
                    }
                    disconnectWithType(reason)
                }

                /**
                 * Only logs; no server switch happens here.
                 */
                override fun changeServers() {
                    DebugLog.logMessage(TAG) { "change vpn servers on thread: ${Thread.currentThread().id}" }
                }

                override fun changeSettings(apps: List<String>?) {
                    DebugLog.logMessage(TAG) { "change vpn settings on thread: ${Thread.currentThread().id}" }
                    // The incoming list is copied, so later changes by the caller do not reach
                    // blockAppList.
                    ApplyAppListAction(apps?.let { ArrayList(it) }).invoke()
                }

                override fun replaceOtherVpn() {
                    DebugLog.logMessage(TAG) { "replace other vpn on thread: ${Thread.currentThread().id}" }
                    this@BaseVpnService.replaceOtherVpn()
                }

                override fun changeNotificationSetting() {
                    DebugLog.logMessage(TAG) {
                        "change vpn notification setting: ${Thread.currentThread().id}"
                    }
                    // Unlike the notification intent, this toggles without calling
                    // setConfigureIntent.
                    enableNotification = !enableNotification
                }
            }
        }
    }

    /**
     * A single worker runs disconnect and settings commands one at a time, in arrival order.
     */
    private val commandThread = Executors.newSingleThreadExecutor()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DebugLog.logMessage(TAG) {
            "onStartCommand ${intent?.action} on thread=${Thread.currentThread().id}"
        }
        // Recorded for every action, disconnect included. establishVpnOf later hands it to
        // applyApplications, which only logs it.
        lastIntent = intent
        when (intent?.action) {
            ACTION_CONNECT -> handleConnection(intent)
            // Stop and settings block their thread, as they do on the binder's; the main thread
            // must stay free for the notification jobs they wait for.
            ACTION_DISCONNECT -> {
                onIntentCleared(configureIntent)
                commandThread.execute {
                    // A missing extra reports reason 1.
                    disconnectWithType(intent.getIntExtra("com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE", 1))
                }
            }
            ACTION_CHANGE_VPN_SETTINGS -> commandThread.execute {
                // A missing list leaves blockAppList as it is, but a connected tunnel is still
                // rebuilt.
                changeVpnSettings(intent.getStringArrayListExtra("com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS"))
            }
            ACTION_CHANGE_VPN_NOTIFICATION_SETTINGS -> {
                // A missing extra keeps the current setting.
                enableNotification = intent.getBooleanExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", enableNotification)
                if (runningState != 2) setConfigureIntent(configureIntent)
            }
            ACTION_REPLACE_OTHER_VPN -> {
                if (runningState != 2) setConfigureIntent(configureIntent)
                replaceOtherVpn()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Connects to the proxy the intent carries: old processes go, the tun interface is set up
     * with tun2socks and the local DNS server, then ss-local, the protect worker, the traffic
     * monitor and the DNS guard start, and the clients hear of each state.
     */
    private fun handleConnection(intent: Intent) {
        @Suppress("DEPRECATION")
        val proxy = intent.getParcelableArrayListExtra<Proxy>("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST")?.firstOrNull()
        @Suppress("DEPRECATION")
        realTimeTrafficLog = intent.getParcelableExtra("com.miderex.core.KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG")
        enableNotification = intent.getBooleanExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", true)
        // An absent extra keeps the list from the previous session.
        intent.getStringArrayListExtra("com.miderex.core.KEY_NOT_PROXY_APPS")?.let {
            blockAppList.clear()
            blockAppList.addAll(it)
        }
        if (proxy == null) {
            // Runs the full stop synchronously on the main thread. Its release of a permit this
            // path never took is caught in releaseSemaphore.
            disconnectWithType(31)
            return
        }
        GlobalScope.launch(replaceScope) {
            // Suspends until the permit from the previous connect is released by StopVpnAction.
            semaphore.acquire()
            currentProxy = proxy
            runningState = 1
            onIntentReady(configureIntent)
            val fdScope = FdScope(this@BaseVpnService, this@BaseVpnService)
            // Runs the old-process cleanup on IO before any new process is launched.
            withContext(Dispatchers.IO, fragment(ClearOldProcessErrorHandler(fdScope, null)))
            // A pool surviving from earlier is reused; StopVpnAction nulls it, so a fresh session
            // gets a new one.
            if (processPool == null) processPool = GuardedProcessPool { onGuardedProcessExit() }
            // The launcher, protect worker and traffic monitor start before the interface exists,
            // so they are running by the time StartVpnAction brings tun2socks up.
            processLauncher = ProcessLauncher(this@BaseVpnService, processPool!!, proxy).also { it.launch() }
            protectWorker = ProtectWorker(this@BaseVpnService, this@BaseVpnService).also { it.start() }
            trafficMonitor = TrafficMonitor(this@BaseVpnService, this@BaseVpnService).also { it.start() }
            // Blocks this IO coroutine's thread until the interface and its servers are set up. On
            // a null descriptor it runs the stop itself.
            StartVpnAction().invoke()
            // A failed establish ends the connect here, without the DNS guard or state 2; the stop
            // already reported the outcome.
            if (vpnInterface == null) return@launch
            // When the guard fires, the interface is rebuilt in place through restartVPN.
            dnsGuard = DNSGuard(this@BaseVpnService).also { guard -> guard.start { restartVPN() } }
            connectedTime = System.currentTimeMillis()
            ready = true
            withContext(mainContext, fragment(HandleConnectionUpdate(fdScope, null)))
            // State 2 comes only after the main-thread update, so reports and hasActiveProxy stay
            // off until then.
            runningState = 2
        }
    }

    /** Brings the tun interface up again, with tun2socks and the local DNS server. */
    fun restartVPN() {
        // Does nothing unless connected.
        SetupVpnAction().invoke()
    }

    /** Applies a new list of apps kept out of the tunnel; a running tunnel is set up again. */
    fun changeVpnSettings(apps: ArrayList<String>?) {
        // Blocks the caller while a connected tunnel is rebuilt.
        ApplyAppListAction(apps).invoke()
    }

    fun disconnectWithType(type: Int) {
        DebugLog.logMessage(TAG) { "stopVpn: reason is $type" }
        // The whole teardown runs on the caller's thread and returns only when it is done.
        StopVpnAction(type).invoke()
    }

    private fun releaseSemaphore() {
        try {
            // A kotlinx Semaphore throws when released more times than it was acquired, as when a
            // stop follows a stop or a connect that never got the permit.
            semaphore.release()
        } catch (e: Exception) {
            DebugLog.logMessage(TAG) { "release semaphore error=${e.message}" }
        }
    }

    // Entries with purely numeric names are process ids
    private fun logOldProcesses(dir: File) {
        // listFiles gives null when the directory cannot be read, and then nothing is logged.
        dir.listFiles(FilenameFilter { _, name -> TextUtils.isDigitsOnly(name) })?.forEach { file ->
            DebugLog.logMessage(TAG) { "old process is=${file.name}" }
        }
    }

    @Suppress("ComplexMethod", "NestedBlockDepth")
    private inner class StartVpnAction : () -> Unit {
        override fun invoke() {
            var descriptor: ParcelFileDescriptor? = null
            // Blocks the calling thread until the descriptor is obtained and the old servers are
            // stopped.
            runBlocking(replaceScope) {
                descriptor = handleConnectionFd(FdScope(this@BaseVpnService, this@BaseVpnService))
                // Overwritten even with null, which the connect path checks afterwards.
                vpnInterface = descriptor
                // A tun server and DNS server of an earlier start are stopped, not just dropped.
                tunnelWatcher?.launchStopWatcher(this)
                localDnsServer?.stop(this)
            }
            // Cleared after stopping, so the checks below always build new servers.
            tunnelWatcher = null
            localDnsServer = null
            // Recreated when a stop has nulled the pool, since tun2socks needs it.
            if (processPool == null) processPool = GuardedProcessPool { onGuardedProcessExit() }

            if (descriptor == null) {
                disconnectWithType(31)
            } else {
                // localDnsServer is always null here, so only a missing proxy skips the DNS
                // server, as with a binder startVpn before any connect.
                if (localDnsServer == null && currentProxy != null) {
                    localDnsServer = LocalDnsServer(
                        this@BaseVpnService, currentProxy!!,
                        getHost,
                        { host, address, ips -> insertHost(host, address, ips.toMutableList()) },
                        { host -> DebugLog.logMessage(TAG) { "dns query $host" } }
                    ).also(LocalDnsServer::start)
                }
                if (tunnelWatcher == null) {
                    // tun2socks runs in the guarded pool on the new descriptor.
                    tunnelWatcher = Tun2SocksServer(
                        this@BaseVpnService, processPool!!,
                        descriptor!!, AppListProtectWorker(this@BaseVpnService)
                    ).also(Tun2SocksServer::startTun2Socks)
                }
            }
        }
    }

    @Throws(java.lang.Exception::class)
    private fun establishVpnOf(): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession(getSessionName())
            .setMtu(1500)
            .addAddress(TunnelPaths.instance.vpnNormalAddress, 24)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(TunnelPaths.instance.vpnDnsAddress)
        // Lets the system's VPN settings open this intent.
        configureIntent?.let { builder.setConfigureIntent(it) }
        applyApplications(builder, lastIntent)
        // establish returns null when the app is not prepared as the VPN, and callers treat null
        // as failure.
        return builder.establish()
    }

    // Keeps the listed apps and this app itself out of the tunnel
    private fun applyApplications(builder: Builder, intent: Intent?) {
        DebugLog.logMessage(TAG) { "intent: $intent" }
        // Blocked apps from all three sources; for example, block list [a] plus disallowed [b]
        // gives [a, b], and duplicates are passed twice.
        val blackApps: List<String>? = blockAppList + notUsingProxyApps.orEmpty() + getDisallowedApps().orEmpty()
        DebugLog.logMessage(TAG) { "black apps is $blackApps" }
        var notProxyApps: List<String> = emptyList()
        if (blackApps != null) notProxyApps = blackApps
        DebugLog.logMessage(TAG) { "not using proxy apps is $notProxyApps" }
        DebugLog.logMessage(TAG) { notProxyApps.joinToString(" ") }
        try {
            // A package that is not installed is logged and skipped, so the others still apply.
            notProxyApps.forEach { app ->
                try {
                    builder.addDisallowedApplication(app)
                } catch (e: PackageManager.NameNotFoundException) {
                    DebugLog.logMessage(TAG) { "the $app does not installed on device" }
                }
            }
            val selfPackage = packageName
            try {
                // This app's own traffic always bypasses the tunnel.
                builder.addDisallowedApplication(selfPackage)
            } catch (e: PackageManager.NameNotFoundException) {
                DebugLog.logMessage(TAG) { "the $selfPackage does not installed on device" }
            }
        } catch (e: Exception) {
            // Any other exception stops the remaining exclusions, but establish still goes ahead.
            DebugLog.logMessage(TAG) { "this app may has been removed on you phone" }
        }
    }

    // Takes over the VPN slot from another app, then closes the interface again
    private fun replaceOtherVpn() {
        // Runs on its own thread and touches neither the semaphore nor the session's workers.
        thread {
            DebugLog.logMessage(TAG) { "replace other start" }
            val descriptor = try {
                // Establishing an interface takes the system's single VPN slot from whichever app
                // held it.
                establishVpnOf()
            } catch (e: Exception) {
                DebugLog.logError(TAG, e)
                null
            }
            runBlocking {
                descriptor?.close()
            }
            // 5 tells the client the slot was taken, 6 that it could not be.
            runningState = if (descriptor != null) 5 else 6
            // Back to idle at once, so clients see the outcome and then idle.
            runningState = 0
        }
    }

    /**
     * The reason code, forwarded to clients in the final report.
     */
    private inner class StopVpnAction(private val abnormal: Int) : () -> Unit {
        override fun invoke() {
            // The permit is given back at once on another dispatcher, without waiting for the
            // teardown below.
            GlobalScope.launch(releaseContext) {
                releaseSemaphore()
            }
            runningState = 3
            // The final read comes before the monitor stops; it is null when no monitor exists.
            val usedTraffic = trafficMonitor?.computeSpeed()?.first
            val delayStartTime = System.currentTimeMillis()
            // Captured before the teardown so the final report carries this session's proxy and
            // length.
            val proxy = currentProxy
            val elapsed = elapsedSinceUpdate()
            // Blocks the caller until the stop routine and closeResource finish.
            runBlocking(replaceScope) {
                // Stops every worker and process and closes the interface.
                stopVpnRoutine(this@BaseVpnService)
                closeResource()
            }
            tunnelWatcher = null
            localDnsServer = null
            protectWorker = null
            dnsGuard = null
            trafficMonitor = null
            processPool = null
            processLauncher = null
            // Logs the teardown time measured from delayStartTime.
            DebugLog.logMessage(TAG, ProxyCleanedMessage(delayStartTime))
            // Idle is broadcast before the finished report, so clients know the state when the
            // report arrives.
            runningState = 0
            notifyConnectionFinished(usedTraffic, proxy, elapsed, abnormal)
        }
    }

    @Suppress("SpreadOperator")
    inner class ApplyAppListAction(private val clearedList: ArrayList<String>?) : () -> Unit {
        @JvmField
        val outerService = this@BaseVpnService

        override fun invoke() {
            // A null list keeps the current block list.
            if (clearedList != null) {
                blockAppList.clear()
                blockAppList.addAll(clearedList)
            }
            // Outside the connected state only the list changes; it takes effect at the next
            // establish.
            if (runningState != 2) return
            var descriptor: ParcelFileDescriptor? = null
            // NonCancellable lets the rebuild finish even if the surrounding job is cancelled.
            runBlocking(replaceScope + NonCancellable) {
                try {
                    val holder = Ref.ObjectRef<ParcelFileDescriptor?>()
                    // changeSettings places the new descriptor in the holder, which stays empty
                    // when nothing was built.
                    changeSettings(this, this@BaseVpnService, holder)
                    descriptor = holder.element
                    vpnInterface = descriptor
                } catch (e: Exception) {
                    @Suppress("UNCHECKED_CAST")
                    (ChangeVpnSettingsErrorHandler(this@ApplyAppListAction, null) as suspend (Exception) -> Unit)(e)
                    // After the handler runs, descriptor stays null and the null branch below
                    // decides what follows.
                    return@runBlocking
                }
            }
            // Dropped so a new tun2socks is started on the new descriptor.
            tunnelWatcher = null

            if (descriptor == null) {
                // Only when the state is still connected does the status handler run for the
                // missing descriptor.
                if (runningState == 2) ChangeVpnSettingsSetStatus(this).invoke()
            } else {
                // Recreated if missing, since tun2socks needs the pool.
                if (processPool == null) {
                    processPool = GuardedProcessPool { onGuardedProcessExit() }
                }
                if (tunnelWatcher == null) {
                    tunnelWatcher = Tun2SocksServer(
                        this@BaseVpnService, processPool!!,
                        descriptor!!, AppListProtectWorker(this@BaseVpnService)
                    ).also(Tun2SocksServer::startTun2Socks)
                }
            }
        }
    }

    /** Restart in place: a new interface with tun2socks and the local DNS server on it. */
    inner class SetupVpnAction : () -> Unit {
        @JvmField
        val outerService = this@BaseVpnService

        override fun invoke() {
            // Only a connected tunnel is restarted.
            if (runningState != 2) return
            runBlocking(replaceScope + NonCancellable) {
                try {
                    val holder = Ref.ObjectRef<ParcelFileDescriptor?>()
                    restartVpn(this, this@BaseVpnService, holder)
                    // On failure the handler runs and vpnInterface keeps its previous value, which
                    // the check below then uses.
                    vpnInterface = holder.element
                } catch (e: Exception) {
                    @Suppress("UNCHECKED_CAST")
                    (RestartVpnErrorHandler(this@SetupVpnAction, null) as suspend (Exception) -> Unit)(e)
                    return@runBlocking
                }
            }
            // No interface at all ends the session through a stop with reason 31.
            val descriptor = vpnInterface ?: return disconnectWithType(31)
            // The pool exists while connected, because the connect created it.
            tunnelWatcher = Tun2SocksServer(
                this@BaseVpnService, processPool!!, descriptor, AppListProtectWorker(this@BaseVpnService)
            ).also(Tun2SocksServer::startTun2Socks)
            // The DNS server is started only when a proxy is set.
            localDnsServer = currentProxy?.let { proxy ->
                LocalDnsServer(
                    this@BaseVpnService, proxy, getHost,
                    { host, address, ips -> insertHost(host, address, ips.toMutableList()) },
                    { host -> DebugLog.logMessage(TAG) { "dns query $host" } }
                ).also(LocalDnsServer::start)
            }
        }
    }

    /** resolveHost, as the local DNS server asks for it. */
    @Suppress("UNCHECKED_CAST")
    private val getHost = GetHostReference(this) as (String, String) -> List<String>?

    @Suppress("UNCHECKED_CAST")
    private fun fragment(body: Any): suspend CoroutineScope.() -> Unit = body as suspend CoroutineScope.() -> Unit

    companion object {
        const val TAG = "BaseVpnService"
        const val ACTION_CONNECT = "com.miderex.core.VPN_SERVICE_ACTION_CONNECT"
        const val ACTION_DISCONNECT = "com.miderex.core.VPN_SERVICE_ACTION_DISCONNECT"
        const val ACTION_CHANGE_VPN_SETTINGS = "com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_SETTINGS"
        const val ACTION_CHANGE_VPN_NOTIFICATION_SETTINGS =
            "com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_NOTIFICATION_SETTINGS"
        const val ACTION_REPLACE_OTHER_VPN = "com.miderex.core.VPN_SERVICE_ACTION_REPLACE_OTHER_VPN"

        val notificationId = 1

        @JvmStatic
        fun notificationId(): Int = notificationId

        @JvmStatic
        fun getTag(): String = TAG

        @JvmStatic
        fun disconnectWithTypeOf(service: BaseVpnService, type: Int) = service.disconnectWithType(type)

        @JvmStatic
        fun getConfigureIntent(service: BaseVpnService): PendingIntent? = service.configureIntent

        /** Kills the tunnel programs a previous run of the service left behind. */
        @JvmStatic
        fun killAllOldProcess(service: BaseVpnService, dir: File?): Boolean = try {
            // With no directory given it lists /proc; the listing is only logged.
            service.logOldProcesses(dir ?: File("/proc"))
            val binaries = listOf("libabcd.so", "libbcde.so")
            // Destroys every process whose command path ends with one of the two library names. A
            // process without a known command is left alone, and any exception yields false.
            ProcessHandle.allProcesses()
                .filter { handle -> handle.info().command().map { cmd -> binaries.any { cmd.endsWith(it) } }.orElse(false) }
                .forEach { it.destroy() }
            true
        } catch (e: Exception) {
            false
        }

        fun establishVpnOf(service: BaseVpnService): Deferred<ParcelFileDescriptor?> =
            GlobalScope.async(Dispatchers.IO) { service.establishVpnOf() }

        fun getVpnInterface(service: BaseVpnService): ParcelFileDescriptor? = service.vpnInterface

        fun setVpnInterface(service: BaseVpnService, descriptor: ParcelFileDescriptor?) {
            service.vpnInterface = descriptor
        }

        fun getTunnelWatcher(service: BaseVpnService): Tun2SocksServer? = service.tunnelWatcher

        fun getLocalDnsServer(service: BaseVpnService): LocalDnsServer? = service.localDnsServer

        fun getProcessPool(service: BaseVpnService): GuardedProcessPool? = service.processPool
    }

}
