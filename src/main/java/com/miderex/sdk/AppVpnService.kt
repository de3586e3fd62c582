/*
 * Runs the VPN's foreground notification on top of BaseVpnService, keeps it refreshed with
 * connection state and traffic speeds, and keeps a fixed set of packages plus subclass-supplied
 * ones out of the tunnel. Subclasses supply the icon, the RemoteViews layouts and updateStatus,
 * which the refresh loop calls before each repost. onIntentUpdated posts a first notification,
 * then starts two main-dispatcher coroutines: one calls reportTrafficLog four times on a schedule,
 * and one ticks about once a second to report traffic, track idle time and post or remove the
 * notification. onUpdate sets fields that the loop reads to reapply the views after a UI-mode
 * change, and closeResource stops both coroutines before removing the notification.
 */
package com.miderex.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.tunnel.util.DebugLog
import com.miderex.core.BaseVpnService
import com.miderex.core.analyse.Traffic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Listens to a UiModeReceiver from onCreate to onDestroy; subclasses must provide the layouts, the
 * icon, status rendering and the extra excluded packages.
 */
abstract class AppVpnService : BaseVpnService(), UiModeReceiver.UpdateListener {
    abstract fun getExtraTorrentPackages(): List<String>

    private val logTag = "AppVpnService"

    private var uiModeReceiver = UiModeReceiver()
    /**
     * Zero means the night-mode bits have not been read yet, so the loop's next refresh applies
     * the views and stores the current mode.
     */
    private var uiMode = 0
    /**
     * Set by onUpdate and cleared by the loop once it has reapplied the views.
     */
    private var updatePending = false


    override val notUsingProxyApps: List<String>?
        get() = null

    /**
     * Combined with getExtraTorrentPackages by getDisallowedApps.
     */
    private val torrentPackages = arrayListOf(
        // Torrent Packages
        "com.bittorrent.client", "com.bittorrent.client.pro", "com.utorrent.client",
        "com.utorrent.client.pro", "com.bittorrent.bundle", "com.delphicoder.flud",
        "com.mobilityflow.torrent", "com.vuze.torrent.downloader",
        "hu.tagsoft.ttorrent.lite", "com.teeonsoft.ztorrent",
        "co.we.torrent", "com.ap.transmission.btc",
        "com.torrentsearch.magnetsearch",
        "net.yupol.transmissionremote.app", "com.gabordemko.torrnado",
        "hu.tagsoft.ttorrent.lite",
        "com.Kumargoura.torrent",
        "com.halle.torrentdownloader",
        "intelligems.torrdroid",
        "com.frostwire.android",
        "com.foossi.bitcloud",
        "com.delphicoder.flud.paid",
        "com.kelmatech.torrentsearchengine.app",
        "com.biglybt.android.client",
        "com.AndroidA.DroiDownloader",
        "com.mediastream.torrentdownloader",
        "com.vuze.android.remote",
        "org.btorrent.hgcor",
        "com.akingi.torrent",
        "net.yupol.transmissionremote.app",
        "ru.jsql.android.torrent",
        "com.neogb.rtac",
        "com.Kumargoura.torrent",
        "com.haris.coding.muvi",
        "torrentvillalite.romreviewer.com",
        "smartsolutions.torrent.bittorrent.torrents.torrentclient",
        "com.bugfiesta.torrenthunter"
    )
    /**
     * Copied from trafficSnapshot on each refresh; only the Traffic half is read here, for its tx
     * and rx speeds.
     */
    private var trafficState: Pair<Traffic, Boolean>? = null
    /**
     * Every wait loop checks this at the start of each tick, so clearing it in closeResource ends
     * the loop at its next check.
     */
    private var running = true
    private var notificationLoopJob: Job? = null
    private var startupJob:Job? = null
    /**
     * The receiver is registered before the listener is attached, and onDestroy unregisters it.
     */
    override fun onCreate() {
        super.onCreate()
        uiModeReceiver.register(this)
        uiModeReceiver.setListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        uiModeReceiver.unregister(this)
    }

    /**
     * Returns the channel id that every builder here uses; on Android O and later, re-creating a
     * channel with an existing id keeps that channel, so calling this for each build is harmless.
     */
    private fun createNotificationChannel(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                /* id = */ "sailing service",
                /* name = */ "VPN connection status",
                /* importance = */ NotificationManager.IMPORTANCE_LOW,
            ).apply {
                lightColor = Color.BLUE
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }

            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                channel
            )
            return "sailing service"
        }
        throw IllegalStateException("createNotificationChannel can not called below 29")
    }

    abstract fun getSmallIconRes(): Int

    /**
     * Zeroing uiMode and raising updatePending makes the loop's next refresh reapply the views,
     * even when the night mode is unchanged.
     */
    override fun onUpdate() {
        DebugLog.logMessage(logTag) { "UiModeReceiveListener" }
        uiMode = 0
        updatePending = true
    }

    private fun applyRemoteViews(vararg remoteViews: RemoteViews) {}

    /**
     * Passing big as the negation of isDaemonNotification means showNotification keeps the notice
     * only for daemon notifications with notifications enabled.
     */
    override fun onIntentCleared(notification: PendingIntent?) {
        showNotification(
            /* contentIntent = */ notification,
            /* content = */ "Disconnecting...",
            /* big = */ !isDaemonNotification
        )
    }

    abstract fun createContentView(connected: Boolean): RemoteViews
    abstract fun createBigContentView(connected: Boolean): RemoteViews
    override fun onIntentReady(notification: PendingIntent?) {
        showNotification(
            /* contentIntent = */ notification,
            /* content = */ "Connecting...",
            /* big = */ !isDaemonNotification
        )
    }

    abstract fun updateStatus(
        connected: Boolean,
        duration: Long? = null,
        speedUp: Long? = null,
        speedDown: Long? = null,
        serverName: String? = null,
        isAccelerating: Boolean? = null
    )

    /**
     * Posts a foreground notification at once, then hands later reposts to notificationLoopJob,
     * which reuses or rebuilds this builder.
     */
    override fun onIntentUpdated(notification: PendingIntent?) {
        var builder: NotificationCompat.Builder? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(this, createNotificationChannel())
            } else {
                NotificationCompat.Builder(this, "sailing service")
            }

        // A runningState of 2 selects the connected variant of both layouts, here and on every
        // rebuild.
        var bigContentView = createBigContentView(runningState == 2)
        var contentView = createContentView(runningState == 2)

        builder?.setSmallIcon(getSmallIconRes())
            ?.setContentIntent(notification)
            ?.setCustomBigContentView(bigContentView)
            ?.setCustomContentView(contentView);
        var ongoingNotification = builder?.build()
        // Assigning the flags leaves only FLAG_ONGOING_EVENT set on the built notification.
        ongoingNotification?.flags = Notification.FLAG_ONGOING_EVENT
        startForeground(BaseVpnService.notificationId(), ongoingNotification)


        // Each delay runs after the previous report, so reports come 500, 15 000, 450 000 and 1
        // 350 000 ms apart: at about 0.5 s, 15.5 s, 7 min 45.5 s and 30 min 15.5 s after launch.
        startupJob = GlobalScope.launch(Dispatchers.Main) {
            for (i in 1..4) { // 从1到4共四次
                val delayTime = when (i) {
                    1 -> 500L
                    2 -> 1000 * 15L
                    3 -> (1000 * 60 * 7.5).toLong()
                    4 -> (1000 * 60 * 22.5).toLong()
                    else -> 1000L
                }
                delay(delayTime) // 执行延迟
                reportTrafficLog(i)
            }
        }

        // The first wait loop holds off until notifications are enabled; after that the refresh
        // loop alternates with a wait loop that is the same as the first.
        notificationLoopJob = GlobalScope.launch(Dispatchers.Main) {
            running = true
            var counter = 0

            // Counts consecutive idle ticks; on the 61st, when the count has reached 60 (about a
            // minute with no active traffic), allowReplacing is set, and it is set again on every
            // idle tick after that.
            var trafficIdleTicksArg = 0

            while (true) {
                if (!running) return@launch
                if (isTrafficActive()) {
                    trafficIdleTicksArg = 0
                } else {
                    if (trafficIdleTicksArg >= 60) {
                        allowReplacing = true
                    }
                    trafficIdleTicksArg++
                }
                reportTraffic()

                // With notifications enabled, the tick is counted toward the periodic rebuild and
                // the loop moves on to refresh after one second.
                if (isEnableNotification()) {
                    counter++
                    delay(1000)
                    break
                }
                stopForeground(true)
                var notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(BaseVpnService.notificationId())
                // Dropping the builder after the notification is cancelled forces the refresh loop
                // to rebuild and restart the foreground notification.
                builder = null
                delay(1000)
            }

            while (true) {
                // Rebuild the notification periodically or after it was removed
                if (counter >= 300 || builder == null) {
                    // counter rises by one per enabled tick of about a second, so 300 means new
                    // layouts and a new builder roughly every five minutes.
                    counter = 0
                    bigContentView = createBigContentView(runningState == 2)
                    contentView = createContentView(runningState == 2)
                    builder =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationCompat.Builder(
                                this@AppVpnService,
                                createNotificationChannel()
                            )
                        } else {
                            NotificationCompat.Builder(this@AppVpnService, "sailing service")
                        }
                    builder?.setSmallIcon(getSmallIconRes())
                        ?.setContentIntent(notification)
                        ?.setCustomBigContentView(bigContentView)
                        ?.setCustomContentView(contentView);
                    ongoingNotification = builder?.build()
                    ongoingNotification?.flags = Notification.FLAG_ONGOING_EVENT
                    startForeground(BaseVpnService.notificationId(), ongoingNotification)
                }

                // Only the night-mode bits are compared, so other uiMode changes do not trigger a
                // reapply.
                val currentMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                if (uiMode == 0 || uiMode != currentMode || updatePending) {
                    DebugLog.logMessage(logTag) { "UiModeUpdate" }
                    updatePending = false
                    uiMode = currentMode
                    applyRemoteViews(bigContentView, contentView)
                }
                trafficState = trafficSnapshot

                // Missing snapshots or speeds are passed as 0, and the flag for a running state of
                // 2 matches the one used to pick the layouts.
                updateStatus(runningState == 2,
                    getTickElapsed(),
                    trafficState?.first?.txSpeed?:0,
                    trafficState?.first?.rxSpeed?:0,
                    getCurrentProxyName(),
                    hasActiveProxy()
                    )


                var notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                // Reposts the same notification object. After a failure, counter is set to 300, so
                // the next refresh rebuilds it: either the wait loop raises counter past 300, or
                // it clears the builder.
                try {
                    notificationManager?.notify(BaseVpnService.notificationId(), ongoingNotification)
                } catch (e: RuntimeException) {
                    DebugLog.logError(logTag, e)
                    counter = 300
                }

                while (true) {
                    if (!running) return@launch
                    if (isTrafficActive()) {
                        trafficIdleTicksArg = 0
                    } else {
                        if (trafficIdleTicksArg >= 60) {
                            allowReplacing = true
                        }
                        trafficIdleTicksArg++
                    }
                    reportTraffic()

                    if (isEnableNotification()) {
                        counter++
                        delay(1000)
                        break
                    }
                    stopForeground(true)
                    var notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancel(BaseVpnService.notificationId())
                    builder = null
                    delay(1000)
                }
            }
        }
    }

    /**
     * Shows the idle "Tap to connect" notice under the same rules as the connect and disconnect
     * notices.
     */
    override fun setConfigureIntent(notification: PendingIntent?) {
        showNotification(
            /* contentIntent = */ notification,
            /* content = */ "Tap to connect",
            /* big = */ !isDaemonNotification
        )
    }

    /**
     * Always builds a fresh notification and briefly enters the foreground with it. It keeps the
     * notice, with a disconnected status, only when big is false and notifications are enabled;
     * otherwise it leaves the foreground and cancels the notice by id.
     */
    override fun showNotification(
        contentIntent: PendingIntent?,
        content: String,
        big: Boolean
    ) {

        var builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(this, createNotificationChannel())
            } else {
                NotificationCompat.Builder(this, "sailing service")
            }

        var bigContentView = createBigContentView(runningState == 2)
        var contentView = createContentView(runningState == 2)

        builder.setSmallIcon(getSmallIconRes())
            ?.setContentIntent(contentIntent)
            ?.setCustomBigContentView(bigContentView)
            ?.setCustomContentView(contentView);

        var notification = builder.build()
        notification?.flags = Notification.FLAG_ONGOING_EVENT
        startForeground(BaseVpnService.notificationId(), notification)

        if (!big && isEnableNotification()) {
            updateStatus(connected = false)
        } else {
            stopForeground(true)
            var notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(BaseVpnService.notificationId())
        }
    }

    /**
     * running is cleared first, and both jobs are joined before the cancel, so neither loop can
     * post the notification again after it has been removed.
     */
    override suspend fun closeResource() {
        running = false
        notificationLoopJob?.cancelAndJoin()
        startupJob?.cancelAndJoin()
        val notificationManager = (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
        notificationManager?.cancel(BaseVpnService.notificationId())
    }

    /**
     * Returns null for every host, and insertHost stores nothing, so no host addresses are
     * supplied from this class.
     */
    override fun resolveHost(host: String, requestAddress: String): MutableList<String>? {
        return null
    }

    override fun insertHost(host: String, requestAddress: String, ips: MutableList<String>) {
    }

    override fun getSessionName() = "VPN"

    override fun getDisallowedApps(): MutableList<String>? {
        // A new list each call: the torrent packages and the subclass's extra packages.
        return (torrentPackages + getExtraTorrentPackages()).toMutableList()
    }
}
