package com.miderex.core

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import app.tunnel.core.process.GuardedProcessPool
import app.proxy.LocalDnsServer
import app.proxy.Tun2SocksServer
import app.tunnel.util.DebugLog
import app.vpn.core.AppListProtectWorker
import app.vpn.core.stop.GetHostReference
import app.proxy.ProtectWorker
import app.vpn.core.ProxyCleanedMessage
import app.vpn.core.stop.RestartVpnContinuation
import app.vpn.core.stop.StopVpnRoutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.FilenameFilter
import kotlin.concurrent.thread

@Suppress("ComplexMethod", "TooGenericExceptionThrown")
abstract class BaseVpnService : VpnService() {

    private val onGuardedProcessExit: () -> Unit = {
        DebugLog.logMessage(TAG) { "guarded process poll exit" }
    }

    override fun onBind(intent: Intent?): IBinder? {
        DebugLog.logMessage(TAG) { "onBind action=${intent?.action}" }
        // The system binds with SERVICE_INTERFACE and gets the VpnService binder; any other action
        // gets the control stub.
        return if (intent?.action == VpnService.SERVICE_INTERFACE) {
            super.onBind(intent)
        } else {
            object : ProxyClientBinder.Stub() {
                override fun startVpn() {
                    DebugLog.logMessage(TAG) {
                        "start establishing the vpn service at thread: ${Thread.currentThread().id}"
                    }
                    StartVpnAction().invoke()
                }

                override fun stopVpn(reason: Int) {
                    DebugLog.logMessage(TAG) {
                        "stop vpn service for $reason thread: ${Thread.currentThread().id}"
                    }
                    disconnectWithType(reason)
                }

                override fun changeServers() {
                    DebugLog.logMessage(TAG) { "change vpn servers on thread: ${Thread.currentThread().id}" }
                }

                override fun changeSettings(apps: List<String>?) {
                    DebugLog.logMessage(TAG) { "change vpn settings on thread: ${Thread.currentThread().id}" }
                    // Copied, so later changes to the caller's list do not reach blockAppList.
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
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DebugLog.logMessage(TAG) {
            "onStartCommand ${intent?.action} on thread=${Thread.currentThread().id}"
        }
        // Kept for applyApplications on every later establish.
        lastIntent = intent
        return super.onStartCommand(intent, flags, startId)
    }

    private fun disconnectWithType(type: Int) {
        DebugLog.logMessage(TAG) { "stopVpn: reason is $type" }
        StopVpnAction(type).invoke()
    }

    private fun releaseSemaphore() {
        try {
            semaphore.release()
        } catch (e: Exception) {
            DebugLog.logMessage(TAG) { "release semaphore error=${e.message}" }
        }
    }

    // Entries with purely numeric names are process ids
    private fun logOldProcesses(dir: File) {
        // listFiles returns null when dir cannot be read, and then nothing is logged.
        dir.listFiles(FilenameFilter { _, name -> TextUtils.isDigitsOnly(name) })?.forEach { file ->
            DebugLog.logMessage(TAG) { "old process is=${file.name}" }
        }
    }

    @Suppress("ComplexMethod", "NestedBlockDepth")
    private inner class StartVpnAction : () -> Unit {
        override fun invoke() {
            var descriptor: ParcelFileDescriptor? = null
            // Blocks the binder thread until establish returns, and establish returns null when
            // the app lacks VPN permission.
            runBlocking(replaceScope) {
                descriptor = establishVpnOf()
            }
            // Cleared so that a new tun server is always built around the new descriptor.
            tunWatcher = null
            hostWatcher = null
            // The pool is created only once and kept until StopVpnAction clears it.
            if (localServerFlow == null) localServerFlow = GuardedProcessPool { onGuardedProcessExit() }

            if (descriptor == null) {
                disconnectWithType(31)
            } else {
                // Without a current proxy no local DNS server is started.
                if (hostWatcher == null && currentProxy != null) {
                    hostWatcher = LocalDnsServer(
                        this@BaseVpnService, currentProxy!!,
                        GetHostReference(this@BaseVpnService),
                        RestartVpnContinuation(this@BaseVpnService),
                        StopVpnRoutine(this@BaseVpnService)
                    ).also(LocalDnsServer::start)
                }
                if (tunWatcher == null) {
                    tunWatcher = Tun2SocksServer(
                        this@BaseVpnService, localServerFlow!!,
                        descriptor!!, ProtectWorker(this)
                    ).also(Tun2SocksServer::startTun2Socks)
                }
            }
        }
    }

    @Throws(java.lang.Exception::class)
    private fun establishVpnOf(): ParcelFileDescriptor? {
        val builder = Builder()
        applyApplications(builder, lastIntent)
        return builder.establish()
    }

    // Keeps the listed apps and this app itself out of the tunnel
    private fun applyApplications(builder: Builder, intent: Intent?) {
        DebugLog.logMessage(TAG) { "intent: $intent" }
        val blackApps: List<String>? = blockAppList
        DebugLog.logMessage(TAG) { "black apps is $blackApps" }
        var notProxyApps: List<String> = emptyList()
        if (blackApps != null) notProxyApps = blackApps
        DebugLog.logMessage(TAG) { "not using proxy apps is $notProxyApps" }
        DebugLog.logMessage(TAG) { notProxyApps.joinToString(" ") }
        try {
            // Each app has its own catch, so one uninstalled package does not stop the rest from
            // being excluded.
            notProxyApps.forEach { app ->
                try {
                    builder.addDisallowedApplication(app)
                } catch (e: PackageManager.NameNotFoundException) {
                    DebugLog.logMessage(TAG) { "the $app does not installed on device" }
                }
            }
            val selfPackage = packageName
            try {
                // Excluding this package keeps the service's own traffic out of the tunnel.
                builder.addDisallowedApplication(selfPackage)
            } catch (e: PackageManager.NameNotFoundException) {
                DebugLog.logMessage(TAG) { "the $selfPackage does not installed on device" }
            }
        } catch (e: Exception) {
            DebugLog.logMessage(TAG) { "this app may has been removed on you phone" }
        }
    }

    // Takes over the VPN slot from another app, then closes the interface again
    private fun replaceOtherVpn() {
        // Runs off the binder thread, so the call returns before the interface is opened and
        // closed.
        thread {
            DebugLog.logMessage(TAG) { "replace other start" }
            // Establishing an interface makes the system drop the other app's VPN, and closing it
            // at once leaves no tunnel running.
            val descriptor = establishVpnOf()
            runBlocking {
                descriptor?.close()
            }
        }
    }

    private inner class StopVpnAction(private val abnormal: Int) : () -> Unit {
        override fun invoke() {
            // Released on releaseContext without waiting, so teardown does not block on it; a
            // failing release is only logged.
            GlobalScope.launch(releaseContext) {
                releaseSemaphore()
            }
            // State 3 covers the teardown; it returns to 0 only after every reference is cleared.
            runningState = 3
            // Read before netTrafficMonitor is cleared below, so the finished notification still
            // gets this session's traffic.
            val usedTraffic = netTrafficMonitor?.getAnalyseTrafficBy()
            // Taken before the interface is closed, so the cleanup message spans the whole
            // teardown.
            val delayStartTime = System.currentTimeMillis()
            runBlocking(replaceScope) {
                vpnInterface = closeInterface(vpnInterface)
            }
            tunWatcher = null
            hostWatcher = null
            hostResolver = null
            dnsGuard = null
            netTrafficMonitor = null
            localServerFlow = null
            processLauncher = null
            DebugLog.logMessage(TAG, ProxyCleanedMessage(delayStartTime))
            runningState = 0
            notifyConnectionFinished(usedTraffic, currentProxy, elapsedSinceUpdate(), abnormal)
        }
    }

    @Suppress("SpreadOperator")
    private inner class ApplyAppListAction(private val clearedList: ArrayList<String>?) : () -> Unit {
        override fun invoke() {
            // A null list keeps the current exclusions, while an empty list clears them all.
            if (clearedList != null) {
                blockAppList.clear()
                blockAppList.addAll(clearedList)
            }
            // A new list is only stored unless the tunnel is in state 2; it is applied at the next
            // start.
            if (runningState != 2) return
            var descriptor: ParcelFileDescriptor? = null
            // NonCancellable lets establish finish even if replaceScope is cancelled while the app
            // list is reapplied.
            runBlocking(replaceScope + NonCancellable) {
                descriptor = establishVpnOf()
            }
            // Only the tun side is rebuilt; the DNS server and process pool are kept from the
            // running session.
            tunWatcher = null

            if (descriptor == null) {
                disconnectWithType(31)
            } else {
                if (localServerFlow == null) {
                    localServerFlow = GuardedProcessPool { onGuardedProcessExit() }
                }
                if (tunWatcher == null) {
                    tunWatcher = Tun2SocksServer(
                        this@BaseVpnService, localServerFlow!!,
                        descriptor!!, AppListProtectWorker(this)
                    ).also(Tun2SocksServer::startTun2Socks)
                }
            }
        }
    }

}
