/*
 * Keeps the app's view of a separate VPN service and drives that service through action intents
 * and a bound binder. The first status check binds the service and registers
 * AtLeastOneRunningStateListener. From then on, state changes pushed by the service feed five
 * conflated channels and three atomic flags. toggleVpn reads the bound state and then launches
 * either a start job or a stop job. startVpnService runs in steps: permission, replacing another
 * VPN, choosing a server, then connecting. After each intent it suspends on the channel that
 * runningStateChangeHandler fills for that step. broadcastListener posts each action string to
 * registered VpnEventListeners on the main thread. setVpnServiceClass must run before any method
 * that builds an intent.
 */
package app.connection.servers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.os.RemoteException
import androidx.core.content.ContextCompat
import app.analysis.AnalysisRepository
import app.analysis.BuryingPoint
import app.connection.vpn.VpnServiceBinder
import app.device.info.DeviceInfo
import app.memory.data.MemoryDataProvider
import app.net.api.VpnEventListener
import app.net.api.ConnectingListener
import app.net.api.server.Server
import app.tunnel.util.DebugLog
import app.vpn.ipc.DefaultVpnCallback
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.sdk.AppVpnService
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.memory.data.DeviceInfo as AppContext

/**
 * A process-wide singleton: the constructor is private, so every instance comes from getInstance
 * in the companion.
 */
class VpnRepository private constructor() {

    /**
     * Each channel is conflated, so a trySend from the service callback never blocks and only the
     * newest value waits. Connected gets true on state 2 and false on 4. Stopped gets true on
     * state 0 or when the service goes away. Disconnecting gets true on 5 and false on 6.
     * Connecting is handed to the connection listener to carry the permission result.
     */
    private val connectedFlow = Channel<Boolean>(Channel.CONFLATED)
    private val stoppedFlow = Channel<Boolean>(Channel.CONFLATED)
    private val connectingFlow = Channel<Boolean>(Channel.CONFLATED)
    private val disconnectingFlow = Channel<Boolean>(Channel.CONFLATED)
    private val failedFlow = Channel<Boolean>(Channel.CONFLATED)
    /**
     * Registered as the callback on the binder in atLeastOneClientBindService; all service state
     * pushes arrive through it.
     */
    private val serviceListener = AtLeastOneRunningStateListener()
    /**
     * Plain ArrayList: registerStatusListener adds to it on the main thread, and broadcasts,
     * traffic updates and server selection walk it from launched coroutines.
     */
    private val listeners: MutableList<VpnEventListener> = ArrayList()
    /**
     * Maps a bound Context to its binder and connection. bindVpnService stores the connection
     * right after binding with a null binder, and onServiceConnected fills in the binder.
     * Disconnect or binder death removes the entry. Initial capacity is 3.
     */
    private val clients: ConcurrentHashMap<Context, Pair<VpnServiceBinder?, ServiceConnection?>> =
        ConcurrentHashMap(3)
    /**
     * Starts true, is set true while atLeastOneClientBindService binds and false after. Callers
     * that find a bind already recorded poll it every 200 ms before they go on.
     */
    private val initialized: AtomicBoolean = AtomicBoolean(true)
    /**
     * True after onServiceConnected succeeds, false after a disconnect or binder death.
     */
    private val bindingFlag = AtomicBoolean(false)
    /**
     * Each of these three jobs is cancelled and joined by its FromAnyWhere method before a new one
     * is launched, so at most one of each kind runs at a time.
     */
    private var changeServerJob: Job? = null
    private var startVpnJob: Job? = null
    private var stopVpnJob: Job? = null
    /**
     * Guards toggleVpn against a second concurrent caller; each early return in toggleVpn and its
     * normal end set it back to false.
     */
    private val toggleLock = AtomicBoolean(false)
    /**
     * Local mirrors of the service state: updateVpnState, startVpnService, stopVpnService and the
     * callback set them, and toggleVpn and the server change read them to pick a path.
     */
    private val connectedFlag = AtomicBoolean(false)
    private val connectingFlag = AtomicBoolean(false)
    private val stoppingFlag = AtomicBoolean(false)
    /**
     * Set to the timestamp of the latest traffic total, and reset to -1 when a connection closes.
     */
    private var lastAttemptTime: Long = 0
    /**
     * Receives connect and disconnect notices and, when permission is missing, the channel on
     * which the permission result must be sent.
     */
    private var connectionListener: ConnectingListener? = null
    /**
     * lateinit: any intent-building method called before setVpnServiceClass throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vpnServiceClazz: Class<out AppVpnService>

    /**
     * Each getter drops a value still waiting in the channel first, so a new receiver does not get
     * a value sent before it called the getter.
     */
    fun getConnectedFlow(): Channel<Boolean> = connectedFlow.apply { while (tryReceive().isSuccess) Unit }
    fun getStoppedFlow(): Channel<Boolean> = stoppedFlow.apply { while (tryReceive().isSuccess) Unit }
    fun getConnectingFlow(): Channel<Boolean> = connectingFlow.apply { while (tryReceive().isSuccess) Unit }
    fun getDisconnectingFlow(): Channel<Boolean> = disconnectingFlow.apply { while (tryReceive().isSuccess) Unit }
    fun getFailedFlow(): Channel<Boolean> = failedFlow.apply { while (tryReceive().isSuccess) Unit }

    /**
     * The ConnectionRepository singleton, used here to choose a server for a start and to fetch
     * the server list for a change.
     */
    fun getVpnStateStore(): ConnectionRepository = ConnectionRepository.instance

    /**
     * Reads activeState from the first bound binder and retries once if the call throws. It gives
     * null when no binder is bound or both attempts throw, and toggleVpn treats null as a failed
     * bind (stop code 10).
     */
    private fun fetchVpnStatus(): Int? = try {
        findActiveClient()?.activeState
    } catch (e: Exception) {
        DebugLog.logException(TAG, e)
        try {
            findActiveClient()?.activeState
        } catch (e: Exception) {
            DebugLog.logException(TAG, e)
            null
        }
    }

    /**
     * Takes the first context in the map that holds a non-null binder. ConcurrentHashMap key order
     * is unspecified, so with several bound contexts any one of them may answer.
     */
    private fun findActiveClient(): VpnServiceBinder? {
        return clients.keys
            .mapNotNull { ctx -> clients[ctx]?.first }
            .firstOrNull()
    }

    /**
     * True once registerConnectionListener has stored a listener; the current value is logged as a
     * side effect.
     */
    fun hasConnectionListener(): Boolean =
        (connectionListener != null).also {
            DebugLog.logMessage(TAG) { "hasConnectionListener=$connectionListener" }
        }

    /**
     * Reads the network operator and locale and logs them together with SIM and phone details. It
     * returns true whenever those reads return. isVpnBlocked, startVpnService and stopVpnService
     * all branch on its result.
     */
    private fun checkVpnAllowed(): Boolean {
        val networkOperator = DeviceInfo.getNetworkOperator()
        val locale = DeviceInfo.getLocale()
        DebugLog.logMessage(TAG, OperatorInfoLog(networkOperator, locale))
        // The matches below are looked up but do not change the result.
        for (code in MemoryDataProvider.mccCodes) {
            if (networkOperator.startsWith(code.toString())) {
                break
            }
        }
        for (code in MemoryDataProvider.countryCodes) {
            // Both sides are lowercased with Locale.ENGLISH so the substring match does not depend
            // on the device locale's case rules.
            if (locale.lowercase(Locale.ENGLISH).contains(code.lowercase(Locale.ENGLISH))) {
                break
            }
        }
        return true
    }

    fun isConnected(): Boolean = connectedFlag.get()
    fun isConnecting(): Boolean = connectingFlag.get()

    /**
     * Negation of checkVpnAllowed; the context is not consulted.
     */
    fun isVpnBlocked(context: Context): Boolean = !checkVpnAllowed()

    /**
     * Only asks the service to take over from any other VPN. Its answer arrives later as state 5
     * (true) or 6 (false) on the disconnecting channel, which startVpnService waits on.
     */
    fun replaceOtherVpn(context: Context) {
        val intent = Intent(context, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_REPLACE_OTHER_VPN"
        }
        // On Android 8 and later this is startForegroundService, so the service must enter the
        // foreground shortly after each such intent.
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * VpnService.prepare returns null only when the user has already granted VPN consent. Any
     * exception counts as not prepared, which sends a start down the permission-request path.
     */
    private fun isVpnPrepared(context: Context): Boolean = try {
        VpnService.prepare(context.applicationContext) == null
    } catch (e: Exception) {
        DebugLog.logMessage(TAG, PrepareVpnServiceErrorLog)
        false
    }

    /**
     * Clears connectingFlag, sends the disconnect intent and broadcasts STOP at once, without
     * waiting for the service. Codes passed in this class: 1 from a toggle, 2 from a server
     * change, 3 when connecting fails, 5 when no server is found or a change aborts a connect, 8
     * when replacing fails, 10 when binding or status fails, 11 when permission is refused.
     */
    fun stopVpnWithResult(context: Context, disconnectType: Int) {
        connectingFlag.set(false)
        disconnectVpnService(context, disconnectType)
        broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_STOP")
    }

    /**
     * Pushes the current notification setting to the running service.
     */
    fun changeNotificationSettings(context: Context) {
        val intent = Intent(context, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_NOTIFICATION_SETTINGS"
            putExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", SettingsStore.INSTANCE.isNotificationEnabled)
        }
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Sends the package names whose traffic should bypass the proxy.
     */
    fun changeVpnSettings(context: Context, packageNames: ArrayList<String>) {
        val intent = Intent(context, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_SETTINGS"
            putStringArrayListExtra("com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS", packageNames)
        }
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Only sends the intent; no flag changes here. The service confirms the stop later with state
     * 0 on the stopped channel.
     */
    fun disconnectVpnService(context: Context, disconnectType: Int) {
        val intent = Intent(context, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_DISCONNECT"
            putExtra("com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE", disconnectType)
        }
        ContextCompat.startForegroundService(context, intent)
    }

    fun setVpnServiceClass(vpnServiceClazz: Class<out AppVpnService>) {
        this.vpnServiceClazz = vpnServiceClazz
    }

    /**
     * Runs on Main.immediate, so both the field write and the ConnectionRepository registration
     * happen on the main thread, and in place if the caller is already there.
     */
    suspend fun registerConnectionListener(listener: ConnectingListener) {
        withContext(Dispatchers.Main.immediate) {
            connectionListener = listener
            ConnectionRepository.instance.registerConnectionListener(listener)
        }
    }

    /**
     * Adds the listener on the main thread and then waits for the bind check. On a first bind, the
     * state read after binding is broadcast to all listeners, the new one included.
     */
    suspend fun registerStatusListener(listener: VpnEventListener) {
        withContext(Dispatchers.Main.immediate) {
            listeners.add(listener)
        }
        checkVpnStatus().await()
    }

    /**
     * Runs on the IO dispatcher because atLeastOneClientBindService can block its thread in
     * runBlocking. The result is true when a binder was already recorded or the new bind
     * registered the callback.
     */
    suspend fun checkVpnStatus(): Deferred<Boolean> =
        GlobalScope.async(Dispatchers.IO) { atLeastOneClientBindService() }

    fun notifyConnectionListener() {
        connectionListener?.connect()
    }

    /**
     * Maps the binder's activeState to flags and actions: 1 connecting, 2 connected, 0 or 4
     * stopped. Any other value, or null, changes nothing. With notify=false only the flags change.
     * Example: state 2 sets connected true, connecting false, and broadcasts SUCCESS.
     */
    fun updateVpnState(notify: Boolean = true) {
        // AppContext is the import alias for app.memory.data.DeviceInfo; its context is the one
        // used for binding too.
        val context = AppContext.getInstance().context
        fetchVpnStatus()?.let { result ->
            DebugLog.logMessage(TAG, SyncVpnStatusMessage(result))
            when (result) {
                1 -> {
                    connectingFlag.set(true)
                    if (notify) broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_CONNECTING")
                }

                2 -> {
                    connectedFlag.set(true)
                    connectingFlag.set(false)
                    if (notify) broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_SUCCESS")
                }

                0, 4 -> {
                    connectedFlag.set(false)
                    connectingFlag.set(false)
                    if (notify) broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_STOP")
                }
            }
        }
    }

    /**
     * The FAIL action also tells the connection listener to disconnect, synchronously. Listeners
     * are reached later in a coroutine posted to the main thread, so their callbacks run after
     * this returns.
     */
    fun broadcastListener(context: Context, action: String) {
        DebugLog.logMessage(TAG) {
            "broadcastListener action=${action.substringAfterLast(".")} to listeners->${
                listeners.map { it::class.java.simpleName }.joinToString(" ")
            }"
        }
        if (action == "com.miderex.vpnsdk.ACTION_VPN_FAIL") {
            connectionListener?.disconnect()
        }

        // Each call posts its own coroutine, and listeners are walked on the main thread, the same
        // thread registerStatusListener adds on.
        GlobalScope.launch(Dispatchers.Main) {
            listeners.forEach { it.onActionChanged(action) }
        }
    }

    /**
     * Waits for any earlier change to finish cancelling before launching the next. On
     * Main.immediate the new job starts running at once if the caller is on the main thread.
     */
    suspend fun changePhysicsVpnServerFromAnyWhere(context: Context) {
        changeServerJob?.cancelAndJoin()
        changeServerJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            changePhysicsVpnServerCoroutine(context)
        }
    }

    /**
     * The connection listener hears connect before the start job exists, and again after a
     * successful start.
     */
    suspend fun startVpnServiceFromAnyWhere(context: Context) {
        notifyConnectionListener()
        startVpnJob?.cancelAndJoin()
        startVpnJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            startVpnService(context)
        }
    }

    /**
     * Same cancel-then-launch pattern as the start, with the disconnect code passed through to
     * stopVpnService.
     */
    suspend fun stopVpnServiceFromAnyWhere(context: Context, disconnectType: Int) {
        stopVpnJob?.cancelAndJoin()
        stopVpnJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            stopVpnService(context, disconnectType)
        }
    }

    /**
     * Guards run in order: reentry, blocked, connecting, stopping, then a bind check. After them
     * the bound state decides: 0 starts, 2 stops with code 1, null stops with code 10, and any
     * other state does nothing. The lock is released once the job is launched, not when it
     * finishes, so the connecting and stopping flags guard later toggles.
     */
    suspend fun toggleVpn(context: Context) {
        // compareAndSet lets exactly one caller through; a second concurrent caller logs and
        // returns at once.
        if (!toggleLock.compareAndSet(false, true)) {
            DebugLog.logMessage(TAG, onRunningToggleMessage)
            return
        }

        if (isVpnBlocked(context)) {
            DebugLog.logMessage(TAG, ToggleForbidMessage)
            toggleLock.set(false)
            return
        }

        if (connectingFlag.get()) {
            DebugLog.logMessage(TAG, ConnectingReturnLog)
            toggleLock.set(false)
            return
        }

        if (stoppingFlag.get()) {
            DebugLog.logMessage(TAG, DisconnectingReturnLog)
            toggleLock.set(false)
            return
        }

        // False when the bind reported a disconnect or callback registration failed twice.
        if (!checkVpnStatus().await()) {
            DebugLog.logMessage(TAG, CannotBindServiceReturnLog)
            stopVpnWithResult(context, 10)
            toggleLock.set(false)
            return
        }

        fetchVpnStatus().also { status ->
            DebugLog.logMessage(TAG, RunningStateLog(status))
            when (status) {
                0 -> startVpnServiceFromAnyWhere(context)
                2 -> stopVpnServiceFromAnyWhere(
                    context,
                    1
                )

                null -> stopVpnWithResult(context, 10)
            }
        }

        toggleLock.set(false)
    }

    /**
     * Builds one object that acts as both ServiceConnection and DeathRecipient, captures the
     * context, and binds with BIND_AUTO_CREATE. The three callbacks let
     * atLeastOneClientBindService turn the asynchronous bind into a single true or false.
     */
    fun bindVpnService(
        context: Context,
        onServiceConnected: (VpnServiceBinder) -> Unit,
        onServiceDisconnected: () -> Unit,
        onBinderDied: () -> Unit
    ) {
        DebugLog.logMessage(TAG, BindVpnServiceLog(context))
        // Captured by the connection object and written by its callbacks; its value when the final
        // put runs is what gets stored as the binder.
        var running: VpnServiceBinder? = null
        val serviceConnection = object : ServiceConnection, IBinder.DeathRecipient {
            // Treated like a disconnect: signals stopped, tells the caller, drops the map entry
            // and clears bindingFlag.
            override fun binderDied() {
                DebugLog.logMessage(TAG, BinderDiedLog)
                running = null
                getStoppedFlow().trySend(true)
                onBinderDied()
                clients.remove(context)
                bindingFlag.set(false)
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                DebugLog.logMessage(TAG, ServiceConnectedLog)
                try {
                    // asInterface wraps the raw IBinder in the binder interface. A null result
                    // leaves running null and skips both the map update and onServiceConnected.
                    running = VpnServiceBinder.Stub.asInterface(service)?.apply {
                        // Keeps whatever connection is already stored for this context and only
                        // sets the binder half.
                        clients[context] = this to clients[context]?.second
                        onServiceConnected.invoke(this)
                    }
                    bindingFlag.set(true)
                } catch (e: RemoteException) {
                    DebugLog.logError(TAG, e)
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                DebugLog.logMessage(TAG, ServiceDisconnectedSecondLog)
                try {
                    // The stopped signal lets a server change that is waiting on the stopped
                    // channel move on when the service goes away.
                    getStoppedFlow().trySend(true)
                    clients.remove(context)
                    onServiceDisconnected.invoke()
                } catch (e: RemoteException) {
                    DebugLog.logError(TAG, e)
                }
                bindingFlag.set(false)
            }
        }
        val intent = Intent(context, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_BIND"
            putExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", SettingsStore.INSTANCE.isNotificationEnabled)
            putExtra("com.miderex.core.KEY_DAEMON_NOTIFICATION", SettingsStore.INSTANCE.isDaemonNotification)
            DebugLog.logMessage(TAG, EnableNotificationLog)
        }
        // A service that cannot be bound answers as a disconnect, so no caller waits for it.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            onServiceDisconnected()
        }
        // Storing the connection right away lets atLeastOneClientBindService's null check see this
        // bind before the service answers.
        clients[context] = running to serviceConnection
    }



    /**
     * Only logs the reported state; flags and channels are untouched.
     */
    fun syncVpnStatus(runningState: Int) {
        DebugLog.logMessage(TAG, SyncVpnStatusMessage(runningState))
    }

    /**
     * Runs the whole connect sequence inside coroutineScope. Any failed step calls
     * stopVpnWithResult with its own code and returns. Each wait is on a channel drained by its
     * getter just before receive.
     */
    private suspend fun startVpnService(context: Context) {
        coroutineScope<Unit> {
            val startTime = System.currentTimeMillis()
            // Only one start runs at a time; restartVpnService clears the flag first so a server
            // change can run it again.
            if (connectingFlag.compareAndSet(false, true).not()) {
                return@coroutineScope
            }
            broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_CONNECTING")
            DebugLog.logMessage(TAG, StartVpnStartLog)

            // 1. 判断是否支持VPN
            val vpnAllowed = checkVpnAllowed()
            if (vpnAllowed.not()) {
                stopVpnWithResult(context, 10)
                return@coroutineScope
            }

            DebugLog.logMessage(TAG, VpnStatusListenerLog)

            // 2. 准备后台服务
            val vpnPrepared = isVpnPrepared(context)
            if (vpnPrepared) {
                DebugLog.logMessage(TAG, VpnPreparedLog)
            } else {
                // 等待VPN授权结果
                // The callback is attached before suspending on the connecting flow, so the
                // authorisation result has somewhere to arrive.
                connectionListener?.onFetchVpnPermission(getConnectingFlow())

                DebugLog.logMessage(TAG, VpnPrepareStartLog)

                // Suspends until the listener sends the user's answer. Example: a refusal sends
                // false, which stops with code 11.
                val vpnPrepareResult = getConnectingFlow().receive()
                DebugLog.logMessage(TAG, VpnPrepareResultLog(vpnPrepareResult))

                if (vpnPrepareResult.not()) {
                    stopVpnWithResult(context, 11)
                    return@coroutineScope
                }
            }

            // The replacement is requested first; its outcome is awaited separately on NonCancellable below.
            replaceOtherVpn(context)

            // 3. 停止之前的VPN后台服务
            val steps = StartVpnServiceCoroutine(this@VpnRepository)
            // Under NonCancellable, cancelling startVpnJob does not cut short the wait for the
            // service's replace answer (state 5 or 6).
            val replaceOtherVpnResult = withContext(NonCancellable) {
                steps.ReplaceResultCoroutine().replaceResult()
            }

            // False means the service reported state 6.
            if (replaceOtherVpnResult.not()) {
                DebugLog.logMessage(TAG, ReplaceOtherVpnFailLog)
                broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_FAIL")
                stopVpnWithResult(context, 8)
                return@coroutineScope
            }

            DebugLog.logMessage(TAG, ReplaceOtherVpnSuccessLog)

            // 4. 拉取最新服务器列表，筛选基准节点
            broadcastListener(context, "com.miderex.vpnsdk.ACTION_FETCH_SERVERS")

            DebugLog.logMessage(TAG, ReplaceOtherVpnSuccess2Log)

            // The deferred gives proxy, city and server together, or null; a null result, or a
            // null proxy, ends the start with code 5.
            val fetchServersDeferred = getVpnStateStore().connectingAsync()
            val baseProxyServer = fetchServersDeferred.await()
            val proxy = baseProxyServer?.first

            if (proxy == null) {
                BuryingPoint.INSTANCE.fetchServersFail()
                DebugLog.logMessage(TAG, FetchVpnServersFailLog)
                broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_FAIL")
                stopVpnWithResult(context, 5)
                return@coroutineScope
            }
            DebugLog.logMessage(TAG, FetchServersSuccessLog)
            // The chosen city and server, and how the choice was made, for the overview and
            // disconnect rows.
            BuryingPoint.INSTANCE.cityId(baseProxyServer.second.cityId)
            BuryingPoint.INSTANCE.vpsId(baseProxyServer.third.serverId)
            BuryingPoint.INSTANCE.auto(BuryingPoint.INSTANCE.selectType)
            broadcastListener(context, "com.miderex.vpnsdk.ACTION_ESTABLISH_SERVICE")


            BuryingPoint.INSTANCE.step(500)
            DebugLog.logMessage(TAG, ProxyServerMessage(baseProxyServer))

            // Saving the selection is detached on GlobalScope, so the connect intent does not wait
            // for it.
            GlobalScope.launch {
               StartVpnServiceCoroutine.SaveConnectionInfoCoroutine(Pair(proxy, baseProxyServer.second)).saveConnectionInfo()
           }

            // The connect intent carries the session traffic log, a one-element proxy list, the
            // notification flag and, when set, the apps that bypass the proxy.
            val intent = Intent(context, vpnServiceClazz)
            intent.action = "com.miderex.core.VPN_SERVICE_ACTION_CONNECT"
            val flushLog = AnalysisRepository.getInstance().getSessionController().build()
            intent.putExtra("com.miderex.core.KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG", flushLog)
            intent.putParcelableArrayListExtra(
                "com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST",
                ArrayList(listOf(proxy))
            )
            intent.putExtra(
                "com.miderex.core.KEY_ENABLE_NOTIFICATION",
                SettingsStore.INSTANCE.isNotificationEnabled
            )
            // The extra needs an ArrayList, so the stored apps are copied into one.
            SettingsStore.INSTANCE.lastNotUsingProxyApps?.let { apps ->
                val packages = ArrayList<String>()
                packages.addAll(apps)
                intent.putStringArrayListExtra("com.miderex.core.KEY_NOT_PROXY_APPS", packages)
            }
            ContextCompat.startForegroundService(context, intent)

            // 5. 连接指定的VPN后台服务
            val startVpnServiceResult = withContext(NonCancellable) {
                steps.StartVpnServiceResultCoroutine().startVpnServiceResult()
            }

            // False (state 4) ends the start with code 3 after a FAIL broadcast.
            if (startVpnServiceResult.not()) {
                BuryingPoint.INSTANCE.reportFetchServersFail()
                DebugLog.logMessage(TAG, StartVpnFailLog)
                broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_FAIL")
                stopVpnWithResult(context, 3)
                return@coroutineScope
            }

            DebugLog.logMessage(TAG, StartVpnSuccessLog)

            BuryingPoint.INSTANCE.tries()
            BuryingPoint.INSTANCE.success()

            DebugLog.logMessage(TAG, StartVpnResultLog)

            // Flags change before the success broadcasts, so listeners that call isConnected see
            // true.
            connectingFlag.set(false)
            connectedFlag.set(true)
            // 6. 连接成功

            broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_SUCCESS_SHOW_ADS")
            broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_SUCCESS")
            notifyConnectionListener()
            // Listeners get the chosen server on the main thread, built from the city and its
            // first server.
            GlobalScope.launch(Dispatchers.Main) {
                steps.NotifyServerSelectedCoroutine(Pair(proxy, baseProxyServer.second)).notifyServerSelected()
            }
        }
    }

    /**
     * stoppingFlag lets only one stop run at a time. After sending the disconnect (which
     * broadcasts STOP), it clears stoppingFlag and connectedFlag without waiting for the service.
     */
    private suspend fun stopVpnService(
        context: Context,
        stopReason: Int
    ) {
        coroutineScope<Unit> {
            if (!stoppingFlag.compareAndSet(false, true)) {
                return@coroutineScope
            }
            broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING")

            val vpnStop = checkVpnAllowed()

            if (!vpnStop) {
                stopVpnWithResult(context, 10)
                return@coroutineScope
            }

            stopVpnWithResult(context, stopReason)
            stoppingFlag.set(false)
            connectedFlag.set(false)
        }
    }



    /**
     * Log text is built only when the lambda is invoked.
     */
    private class SyncVpnStatusMessage(private val runningState: Int) : () -> String {
        override fun invoke(): String = "syncVpnStatus runningState=$runningState"
    }

    /**
     * Holds the step helpers that startVpnService uses. Inside startVpnService the unqualified log
     * names and ProxyServerMessage(baseProxyServer) resolve to the companion's lambdas, since this
     * class's nested objects are not in scope there.
     */
    class StartVpnServiceCoroutine(private val repository: VpnRepository) {
        class ProxyServerMessage(private val data: Pair<Proxy, CityWithOneServerVo>) : () -> Any? {
            override fun invoke() = data.second.cityName + "'s proxy server is=" + data.first
        }

        /**
         * Stores the chosen proxy and city as the user's selection in SettingsStore.
         */
        class SaveConnectionInfoCoroutine(private val data: Pair<Proxy, CityWithOneServerVo>) {
            fun saveConnectionInfo() {
                SettingsStore.INSTANCE.setUserSelectProxy(data.first)
                SettingsStore.INSTANCE.setUserSelectServer(data.second)
            }
        }

        object StartVpnFailLog : () -> Any? {
            override fun invoke(): Any? = "start vpn service fail"
        }

        object StartVpnSuccessLog : () -> Any? {
            override fun invoke(): Any? = "start vpn service success"
        }

        object StartVpnResultLog : () -> Any? {
            override fun invoke(): Any? = "start vpn result is success"
        }

        object StartVpnStartLog : () -> Any? {
            override fun invoke(): Any? = "startVpnServiceFromAnyWhere start"
        }

        object VpnStatusListenerLog : () -> Any? {
            override fun invoke(): Any? = "startVpnServiceFromAnyWhere vpn status listener registered"
        }

        object VpnPrepareStartLog : () -> Any? {
            override fun invoke(): Any? = "VpnService.prepare(context) start receiving result"
        }

        /** VpnService.prepare(context)的结果 **/
        class VpnPrepareResultLog(private val result: Boolean) : () -> Any? {
            override fun invoke(): Any? = "VpnService.prepare(context) result=$result"
        }

        object VpnPreparedLog : () -> Any? {
            override fun invoke(): Any? = "VpnService has prepared"
        }

        /** replaceOtherVpn失败的日志 **/
        object ReplaceOtherVpnFailLog : () -> Any? {
            override fun invoke(): Any? = "replace other vpn fail"
        }

        /** replaceOtherVpn成功的日志1 **/
        object ReplaceOtherVpnSuccessLog : () -> Any? {
            override fun invoke(): Any? = "replace other vpn success"
        }

        /** replaceOtherVpn成功的日志2 **/
        object ReplaceOtherVpnSuccess2Log : () -> Any? {
            override fun invoke(): Any? = "replace other vpn success2"
        }

        /** 获取vpn列表失败日志 **/
        object FetchVpnServersFailLog : () -> Any? {
            override fun invoke(): Any? = "fetch vpn servers fail"
        }

        /**
         * Inner so it can reach the enclosing repository's disconnectingFlowInstance; the result
         * is whatever receive returns.
         */
        inner class ReplaceResultCoroutine {
            suspend fun replaceResult(): Boolean {
                return repository.getDisconnectingFlow().receive()
            }
        }

        /**
         * Suspends on the connected channel of the enclosing repository, drained just before
         * receive.
         */
        inner class StartVpnServiceResultCoroutine {
            suspend fun startVpnServiceResult(): Boolean {
                return repository.getConnectedFlow().receive()
            }
        }

        /**
         * Builds one Server from the city and its first server entry and hands it to every
         * listener. With no server entry, serverId becomes -1 and ping and signal are null.
         */
        inner class NotifyServerSelectedCoroutine(private val data: Pair<Proxy, CityWithOneServerVo>) {
            fun notifyServerSelected() {
                val server: CityWithOneServerVo =
                    data.second
                val cityId: Int =
                    server.cityId
                val location = server.cityName
                val country = server.nation
                val state = server.abbreviation
                val isPremium = server.isPremium
                val serverDetails: ServersList.Server? =
                    server.servers?.firstOrNull()
                val serverId: Int =
                    serverDetails?.serverId ?: -1
                val ping = serverDetails?.config
                val signal = serverDetails?.rating
                repository.listeners.forEach { listener: VpnEventListener ->
                    listener.onServerSelected(
                        Server(
                            cityId,
                            location,
                            country,
                            state,
                            isPremium,
                            serverId,
                            ping,
                            signal
                        )
                    )
                }
            }
        }
    }


    // ==================================================================================

    object AbortPreConnectingLog : () -> String {
        override fun invoke(): String = "change vps abort pre connecting"
    }

    object AbortPreDisconnectingLog : () -> String {
        override fun invoke(): String = "change vps abort pre disconnecting"
    }

    object AbortPreConnectionLog : () -> String {
        override fun invoke(): String = "change vps abort pre connection"
    }

    object BindVpnServiceErrorLog : () -> String {
        override fun invoke(): String = "change vps bind vpn service error"
    }

    /**
     * Winds down whatever is active before choosing a server anew, checking in order: connecting,
     * stopping, connected. Example: while connected it sends disconnect code 2, waits for state 0
     * on the stopped channel, checks that a server list is available, then restarts. If no list is
     * valid, it stops with code 10.
     */
    private suspend fun changePhysicsVpnServerCoroutine(context: Context) {
        if (connectingFlag.get()) {
            DebugLog.logMessage(TAG, AbortPreConnectingLog)
            // Cancels the start and waits for it. A start suspended in a NonCancellable step holds
            // this join until the service answers.
            startVpnJob?.cancelAndJoin()
            stopVpnWithResult(context, 5)
            getStoppedFlow().receive()
        }
        if (stoppingFlag.get()) {
            DebugLog.logMessage(TAG, AbortPreDisconnectingLog)
            // Joins without cancelling, so the running stop finishes first.
            stopVpnJob?.join()
        }
        if (connectedFlag.get()) {
            DebugLog.logMessage(TAG, AbortPreConnectionLog)
            disconnectVpnService(context, 2)
            getStoppedFlow().receive()
        }
        val deferred = fetchServersAsync()
        val result = deferred.await()
        if (!result) {
            DebugLog.logMessage(TAG, BindVpnServiceErrorLog)
            stopVpnWithResult(context, 10)
            return
        }
        BuryingPoint.INSTANCE.changeVpn()

        restartVpnService(context)
    }

    /** Whether a server list can be had (from the API or the built-in data) for the change. */
    private fun fetchServersAsync(): Deferred<Boolean> = GlobalScope.async {
        AllServers2.isValid(getVpnStateStore().apiGetAllServers() ?: LocationRepository.getInstance().getLocalAllServers())
    }

    /** Connects again, choosing the server anew, after the change stopped the old connection. */
    private suspend fun restartVpnService(context: Context) {
        connectingFlag.set(false)
        startVpnService(context)
    }

    /**
     * Inner, so it can set the repository's flags and channels. onStateChanged first feeds the
     * channels that waiting steps read, then refreshes the flags from the binder and broadcasts.
     */
    inner class AtLeastOneRunningStateListener : DefaultVpnCallback() {
        override fun onMessage(message: String?) {

        }

        override fun onStateChanged(runState: Int) {
            runningStateChangeHandler(runState)
            updateVpnState()
        }

        // Any state in the 30..39 range is reported as 3
        fun normalizeState(state: Int): Int = if (state / 10 == 3) 3 else state

        /**
         * A finished connection: its code becomes the closing state and the time becomes the cause
         * passed to listeners; connectedFlag is cleared.
         */
        override fun reportTraffic(traffic: Traffic?, proxy: Proxy?, code: Int, time: Long) {
            connectionClosedHandler(traffic, code, proxy, time)
            connectedFlag.set(false)
        }

        /**
         * Real-time traffic goes only to BuryingPoint, not to listeners.
         */
        override fun reportRealTimeTraffic(traffic: Traffic?, realTimeNetworkTraffic: RealTimeTrafficLog?, connectedCount: Long, seconds: Int) {
            BuryingPoint.INSTANCE.checkConnection(traffic, realTimeNetworkTraffic, connectedCount, seconds)
        }

        /**
         * Listeners get speeds and proxy details for each total on the main thread, and
         * lastAttemptTime records its time.
         */
        override fun reportTrafficTotal(traffic: Traffic?, proxy: Proxy?, timems: Long) {
            GlobalScope.launch(Dispatchers.Main) {
                lastAttemptTime = timems
                listeners.forEach {
                    it.onVpnStatusUpdate(traffic?.txSpeed, traffic?.rxSpeed, proxy?.host(),
                            proxy?.port(), proxy?.abbreviation, proxy?.protocol(), proxy?.isPremium(), timems)
                }
            }
        }

        /**
         * Resets lastAttemptTime to -1, reports the end to BuryingPoint, and tells listeners on
         * the IO dispatcher. The state is normalised first: 32 and 39 both become 3, while 3 and
         * 45 pass unchanged.
         */
        private fun connectionClosedHandler(
            traffic: Traffic?,
            state: Int,
            proxy: Proxy?,
            cause: Long
        ) {
            lastAttemptTime = -1L
            BuryingPoint.INSTANCE.disconnectEnd(traffic, state)
            GlobalScope.launch(Dispatchers.IO) {
                for(listener in listeners) {
                    listener.onConnectionClosed(
                        traffic?.txSpeed,
                        traffic?.rxSpeed,
                        traffic?.txTotal,
                        traffic?.rxTotal,
                        proxy?.host(),
                        proxy?.port(),
                        proxy?.abbreviation,
                        proxy?.protocol(),
                        proxy?.isPremium(),
                        normalizeState(state),
                        cause
                    )
                }
            }
        }

        /**
         * Only states 0, 2, 4, 5 and 6 feed channels; others only log. Example: state 4 clears
         * connectedFlag and sends false on the connected channel, so a waiting start fails with
         * code 3.
         */
        fun runningStateChangeHandler(state: Int) {
            DebugLog.logMessage(TAG, { "onRunningStateChange state=$state" })
            when (state) {
                2 -> {
                    connectedFlow.trySend(true)
                    failedFlow.trySend(true)
                }
                0 -> {
                    connectedFlag.set(false)
                    stoppedFlow.trySend(true)
                }
                5 -> {
                    disconnectingFlow.trySend(true)
                }
                4 -> {
                    connectedFlag.set(false)
                    connectedFlow.trySend(false)
                }
                6 -> {
                    connectedFlag.set(false)
                    disconnectingFlow.trySend(false)
                }
                else -> {}
            }
        }
    }

    object BinderDiedLog : () -> String {
        override fun invoke(): String = "binderDied"
    }

    object ServiceConnectedLog : () -> String {
        override fun invoke(): String = "onServiceConnected thread=${Thread.currentThread().id}"
    }

    object ServiceDisconnectedLog : () -> String {
        override fun invoke(): String = "onServiceDisconnected"
    }

    // ==================================================================================

    object ConnectingReturnLog : () -> String {
        override fun invoke(): String = "toggling... connecting return"
    }

    /**
     * Context is formatted with its toString only when the log is built.
     */
    class BindVpnServiceLog(private val context: Context?) : () -> String {
        override fun invoke(): String = "bindVpnService context=$context"
    }

    object EnableNotificationLog : () -> String {
        override fun invoke(): String =
                "enable notification=" + SettingsStore.INSTANCE.isNotificationEnabled() + " daemon notification=" + SettingsStore.INSTANCE.isDaemonNotification()
    }

    object ListenerNameLog : (VpnEventListener) -> String {
        override fun invoke(listener: VpnEventListener): String = listener.javaClass.simpleName
    }

    object CannotBindServiceReturnLog : () -> String {
        override fun invoke(): String = "toggling... can not bind service return"
    }

    class RunningStateLog(private val runningState: Int?) : () -> String {
        override fun invoke(): String = "runningState=$runningState"
    }

    /**
     * SIM operator and phone type are read when the message is built, not when it is created.
     */
    class OperatorInfoLog(private val networkOperator: String?, private val countryAndLanguage: String?) : () -> String {
        override fun invoke(): String =
                "networkOperator is=" + networkOperator + " simOperator is=" + DeviceInfo.getSimOperator() +
                        " phoneType=" + DeviceInfo.getPhoneTypeName() + " countryAndLanguage is=" + countryAndLanguage + " "
    }

    object PrepareVpnServiceErrorLog : () -> String {
        override fun invoke(): String = "error preparing vpn service!"
    }

    // ==================================================================================

    // ==================================================================================

    object ServiceDisconnectedSecondLog : () -> String {
        override fun invoke(): String = "onServiceDisconnected"
    }

    object DisconnectingReturnLog : () -> String {
        override fun invoke(): String = "toggling... disconnecting return"
    }

    // ==================================================================================

    // ==================================================================================

    object FetchServersSuccessLog : () -> String {
        override fun invoke(): String = "fetch vpn servers success"
    }

    // ==================================================================================


    @Suppress("DEPRECATION_ERROR")
    private suspend fun atLeastOneClientBindService(): Boolean {
        var result = false
        if (clients[AppContext.getInstance().context]?.second == null) {

            synchronized(VpnRepository::class.java) {
                if (clients[AppContext.getInstance().context]?.second == null) {
                    initialized.set(true)
                    DebugLog.logMessage(TAG, { "stat bind vpn service" })
                    // Capacity 1: the first offer is stored and later offers return false without
                    // suspending. offer is deprecated in kotlinx.coroutines, hence the
                    // suppression.
                    val channel = Channel<Boolean>(1)
                    bindVpnService(
                        AppContext.getInstance().context,
                        { service ->
                            try {
                                // A single retry of the callback registration; only a second
                                // failure answers false.
                                service.registerCallback(serviceListener)
                                channel.offer(true)
                            } catch (e: java.lang.Exception) {
                                DebugLog.logError(TAG, e)
                                try {
                                    service.registerCallback(serviceListener)
                                    channel.offer(true)
                                } catch (e: java.lang.Exception) {
                                    DebugLog.logError(TAG, e)
                                    channel.offer(false)
                                }
                            }
                        },
                        {
                            channel.offer(false)
                        },
                        {
                            channel.offer(false)
                        }
                    )
                    // Blocks this IO thread while holding the class lock, so other binders wait on
                    // the lock until the service answers. updateVpnState then broadcasts the state
                    // just bound.
                    runBlocking {
                        result = channel.receive()
                        updateVpnState()
                    }
                    initialized.set(false)
                    DebugLog.logMessage(TAG, { "end bind vpn service" })
                } else {
                    result = true
                }
            }
        } else {
            // another caller is binding right now; wait until it is done
            while (initialized.get()) {
                delay(200)
            }
            result = true
        }
        return result
    }

    /**
     * The getter returns a fresh lambda on each access.
     */
    private val onRunningToggleMessage: () -> String
        private get() = { "toggling... running return" }

    private object ToggleForbidMessage : Function0<String> {
        override operator fun invoke(): String {
            return "toggling... forbid return"
        }
    }


    companion object {
        private var TAG = "VpnRepository"
        private var instance: VpnRepository? = null

        /**
         * Checks once without the lock and once inside it, so concurrent first calls share one
         * instance.
         */
        fun getInstance(): VpnRepository = instance ?: synchronized(VpnRepository::class.java) {
            instance ?: VpnRepository().also { instance = it }
        }

        fun getTag(): String = TAG
        /**
         * Lazy log messages for startVpnService; each string is built only if DebugLog invokes it.
         */
        private val StartVpnStartLog = { "StartVpn start" }
        private val VpnStatusListenerLog = { "VpnStatusListener:" }
        private val VpnPreparedLog = { "StartVpn: VPN prepared" }
        private val VpnPrepareStartLog = { "StartVpn: VPN prepare" }
        private fun VpnPrepareResultLog(result: Boolean) = { "StartVpn: VPN prepare:$result" }
        private val ReplaceOtherVpnFailLog = { "StartVpn: replaceOtherVpn fail" }
        private val ReplaceOtherVpnSuccessLog = { "StartVpn: replaceOtherVpn success" }
        private val ReplaceOtherVpnSuccess2Log = { "StartVpn: replaceOtherVpn success 2" }
        private val FetchVpnServersFailLog = { "StartVpn: fetch vpn servers fail" }
        private val FetchServersSuccessLog = { "StartVpn: fetch servers success" }
        private fun ProxyServerMessage(proxyServer: Triple<Proxy, *, *>?) = { "StartVpn: base proxy server:${proxyServer?.first?.formatLog()}" }
        private val StartVpnFailLog = { "StartVpn: start vpn fail" }
        private val StartVpnSuccessLog = { "StartVpn: start vpn success" }
        private val StartVpnResultLog = { "StartVpn: start vpn result" }
    }
}
