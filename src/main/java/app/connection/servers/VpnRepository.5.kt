package app.connection.servers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.os.RemoteException
import androidx.core.content.ContextCompat
import app.net.api.VpnEventListener
import app.net.api.VpnManager
import app.connection.servers.device.info.DeviceInfo
import app.connection.servers.memory.context.AppContextProvider
import app.memory.data.MemoryDataProvider
import app.connection.vpn.VpnServiceBinder
import app.tunnel.util.DebugLog
import com.miderex.sdk.AppVpnService
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VpnRepository private constructor() {

    private val connectedFlow = MutableSharedFlow<Boolean>(1)
    private val stoppedFlow = MutableSharedFlow<Boolean>(1)
    private val connectingFlow = MutableSharedFlow<Boolean>(1)
    private val disconnectingFlow = MutableSharedFlow<Boolean>(1)
    private val failedFlow = MutableSharedFlow<Boolean>(1)
    private val serviceListener = AtLeastOneRunningStateListener(this)
    private val listeners: MutableList<VpnEventListener> = ArrayList()
    private val clients: ConcurrentHashMap<Context, Pair<VpnServiceBinder?, ServiceConnection?>> =
        ConcurrentHashMap(3)
    private val initialized: AtomicBoolean = AtomicBoolean(true)
    private val bindingFlag = AtomicBoolean(false)
    private var changeServerJob: Job? = null
    private var startVpnJob: Job? = null
    private var stopVpnJob: Job? = null
    private val toggleLock = AtomicBoolean(false)
    private val connectedFlag = AtomicBoolean(false)
    private val connectingFlag = AtomicBoolean(false)
    private val stoppingFlag = AtomicBoolean(false)
    private var lastAttemptTime: Long = 0
    private var connectionListener: VpnManager? = null
    /**
     * setVpnServiceClass must be called before any method that builds a service Intent. Otherwise
     * reading this throws UninitializedPropertyAccessException.
     */
    private lateinit var vpnServiceClazz: Class<out AppVpnService>

    /**
     * Each getter clears the one-value replay buffer first, so a new collector does not receive a
     * value emitted before it called the getter.
     */
    fun getConnectedFlow(): MutableSharedFlow<Boolean> = connectedFlow.apply { resetReplayCache() }
    fun getStoppedFlow(): MutableSharedFlow<Boolean> = stoppedFlow.apply { resetReplayCache() }
    fun getConnectingFlow(): MutableSharedFlow<Boolean> = connectingFlow.apply { resetReplayCache() }
    fun getDisconnectingFlow(): MutableSharedFlow<Boolean> = disconnectingFlow.apply { resetReplayCache() }
    fun getFailedFlow(): MutableSharedFlow<Boolean> = failedFlow.apply { resetReplayCache() }

    fun getVpnStateStore(): ConnectionRepository = ConnectionRepository.getInstance()

    /**
     * Tries once more on an exception. Returns null when both attempts fail or when no client has
     * a binder yet.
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
     * Returns the binder of the first client whose binder is not null. ConcurrentHashMap gives no
     * key order, so with several bound contexts any one of them may be picked.
     */
    private fun findActiveClient(): VpnServiceBinder? {
        return clients.keys
            .mapNotNull { ctx -> clients[ctx]?.first }
            .firstOrNull()
    }

    fun hasConnectionListener(): Boolean =
        (connectionListener != null).also {
            DebugLog.logMessage(TAG) { "hasConnectionListener=$connectionListener" }
        }

    private fun checkVpnAllowed(): Boolean {
        val networkOperator = DeviceInfo.networkOperator
        val locale = DeviceInfo.locale
        DebugLog.logMessage(TAG, NetworkOperatorLog(networkOperator, locale))
        // The matches below are looked up but do not change the result.
        for (code in MemoryDataProvider.mccCodes) {
            if (networkOperator.startsWith(code.toString())) {
                break
            }
        }
        for (code in MemoryDataProvider.countryCodes) {
            if (locale.lowercase(Locale.ENGLISH).contains(code.lowercase(Locale.ENGLISH))) {
                break
            }
        }
        return true
    }

    fun isConnected(): Boolean = connectedFlag.get()
    fun isConnecting(): Boolean = connectingFlag.get()

    private fun isVpnBlocked(context: Context): Boolean = !checkVpnAllowed()

    fun replaceOtherVpn(context: Context) {
        val intent = Intent(context, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_REPLACE_OTHER_VPN"
        }
        // A service started this way must call startForeground soon after it starts, or Android
        // stops it.
        ContextCompat.startForegroundService(context, intent)
    }

    private fun isVpnPrepared(context: Context): Boolean = try {
        // VpnService.prepare returns null once the user has already granted VPN permission. Any
        // exception counts as not prepared.
        VpnService.prepare(context.applicationContext) == null
    } catch (e: Exception) {
        DebugLog.logMessage(TAG, PrepareVpnServiceErrorLog)
        false
    }

    fun stopVpnWithResult(context: Context, disconnectType: Int) {
        // Clears the connecting flag so a later toggleVpn is not turned away by the connecting
        // check.
        connectingFlag.set(false)
        disconnectVpnService(context, disconnectType)
        broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_STOP")
    }

    fun changeNotificationSettings(context: Context) {
        val intent = Intent(context, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_NOTIFICATION_SETTINGS"
            putExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", SettingsStore.isNotificationEnabled)
        }
        ContextCompat.startForegroundService(context, intent)
    }

    fun changeVpnSettings(context: Context, packageNames: ArrayList<String>) {
        val intent = Intent(context, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_SETTINGS"
            putStringArrayListExtra("com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS", packageNames)
        }
        ContextCompat.startForegroundService(context, intent)
    }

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

    suspend fun registerConnectionListener(listener: VpnManager) {
        withContext(Dispatchers.Main.immediate) {
            connectionListener = listener
        }
    }

    suspend fun registerStatusListener(listener: VpnEventListener) {
        withContext(Dispatchers.Main.immediate) {
            // The listener is added before the status check, so it is already in the list when
            // that check runs.
            listeners.add(listener)
        }
        checkVpnStatus().await()
    }

    suspend fun checkVpnStatus(): Deferred<Boolean> =
        GlobalScope.async(Dispatchers.IO, block = AtLeastOneClientBindService(this@VpnRepository))

    fun notifyConnectionListener() {
        connectionListener?.connect()
    }

    fun updateVpnState(notify: Boolean = true) {
        val context = AppContextProvider.getInstance().context
        fetchVpnStatus()?.let { result ->
            DebugLog.logMessage(TAG, SyncVpnStatusMessage(result))
            // 1 is connecting, 2 is connected, and 0 or 4 is stopped. Any other value leaves the
            // flags as they are and broadcasts nothing.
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

    fun broadcastListener(context: Context, action: String) {
        DebugLog.logMessage(TAG) {
            "broadcastListener action=${action.substringAfterLast(".")} to listeners->${
                listeners.map { it::class.java.simpleName }.joinToString(" ")
            }"
        }
        // A failure also disconnects the connection listener before the status listeners hear of
        // it.
        if (action == "com.miderex.vpnsdk.ACTION_VPN_FAIL") {
            connectionListener?.disconnect()
        }

        // Listeners are both added and iterated on the main thread, so the plain ArrayList is not
        // touched from two threads here.
        GlobalScope.launch(Dispatchers.Main) {
            listeners.forEach { it.onActionChanged(action) }
        }
    }

    suspend fun changePhysicsVpnServerFromAnyWhere(context: Context) {
        // Waits for the previous job to finish cancelling, so at most one job of this kind runs at
        // a time. The start and stop methods below follow the same pattern.
        changeServerJob?.cancelAndJoin()
        changeServerJob = GlobalScope.launch(
            Dispatchers.Main.immediate,
            block = ChangePhysicsVpnServerCoroutine(this@VpnRepository, context)
        )
    }

    suspend fun startVpnServiceFromAnyWhere(context: Context) {
        // The connection listener is notified before any earlier start job is cancelled.
        notifyConnectionListener()
        startVpnJob?.cancelAndJoin()
        startVpnJob = GlobalScope.launch(
            Dispatchers.Main.immediate,
            block = StartVpnServiceCoroutine(this@VpnRepository, context)
        )
    }

    suspend fun stopVpnServiceFromAnyWhere(context: Context, disconnectType: Int) {
        stopVpnJob?.cancelAndJoin()
        stopVpnJob = GlobalScope.launch(
            Dispatchers.Main.immediate,
            block = StopVpnServiceCoroutine(this@VpnRepository, context, disconnectType)
        )
    }

    suspend fun toggleVpn(context: Context) {
        // Only one toggle runs at a time. A concurrent call returns at once, and every early
        // return below resets the lock.
        if (!toggleLock.compareAndSet(false, true)) {
            DebugLog.logMessage(TAG, RunningToggleMessage)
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

        // When the check gives false, the VPN is stopped with type 10 instead of being toggled.
        if (!checkVpnStatus().await()) {
            DebugLog.logMessage(TAG, CannotBindServiceReturnLog)
            stopVpnWithResult(context, 10)
            toggleLock.set(false)
            return
        }

        fetchVpnStatus().also { status ->
            DebugLog.logMessage(TAG, RunningStateLog(status))
            // 0 starts the VPN, 2 stops it with type 1, and null stops it with type 10. Status 1,
            // 4 or any other value changes nothing.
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

    fun bindVpnService(
        context: Context,
        onServiceConnected: (VpnServiceBinder) -> Unit,
        onServiceDisconnected: () -> Unit,
        onBinderDied: () -> Unit
    ) {
        DebugLog.logMessage(TAG, BindVpnServiceLog(context))
        // Captured by the callbacks below. It stays null until onServiceConnected runs, so the
        // entry stored at the end of this method usually holds only the connection.
        var running: VpnServiceBinder? = null
        val serviceConnection = object : ServiceConnection, IBinder.DeathRecipient {
            // Clears the client entry and the bind flag, and emits stopped, so later status reads
            // return null until the service is bound again.
            override fun binderDied() {
                DebugLog.logMessage(TAG, BinderDiedLog)
                running = null
                getStoppedFlow().tryEmit(true)
                onBinderDied()
                clients.remove(context)
                bindingFlag.set(false)
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                DebugLog.logMessage(TAG, ServiceConnectedLog)
                try {
                    running = VpnServiceBinder.Stub.asInterface(service)?.apply {
                        // Replaces only the binder and keeps the ServiceConnection that
                        // bindVpnService stored for this context.
                        clients[context] = this to clients[context]?.second
                        onServiceConnected.invoke(this)
                    }
                    bindingFlag.set(true)
                } catch (e: RemoteException) {
                    DebugLog.logError(TAG, e)
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                DebugLog.showToast(context, ServiceDisconnectedLog)
                DebugLog.logMessage(TAG, ServiceDisconnectedSecondLog)
                try {
                    getStoppedFlow().tryEmit(true)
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
            putExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", SettingsStore.isNotificationEnabled)
            putExtra("com.miderex.core.KEY_DAEMON_NOTIFICATION", SettingsStore.isDaemonNotification)
            DebugLog.logMessage(TAG, NotificationStateLog)
        }
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        // Stores the current binder (usually still null) together with the connection.
        // onServiceConnected later fills in the binder and keeps this connection.
        clients[context] = running to serviceConnection
    }

    companion object {
        private var TAG = "VpnRepository"
        private var instance: VpnRepository? = null

        /**
         * Creates the single instance lazily. The second check inside the lock keeps two threads
         * from both creating one.
         */
        fun getInstance(): VpnRepository = instance ?: synchronized(VpnRepository::class.java) {
            instance ?: VpnRepository().also { instance = it }
        }

        fun getTag(): String = TAG
    }
}
