/*
 * Drives the home screen of a VPN client: connecting, stopping, fixing and testing the link,
 * picking a server, and launching apps from a grid once connected. ConnectModel owns the
 * connection. The activity hands it two callbacks in initData, for asking VPN permission and for
 * reporting closed connections, and clears them in onDestroy. It observes the model's LiveData in
 * initModels and redraws through setConnectState and updateConnectData. Permission answers go back
 * to the model over a Channel held between fetchVpnPermission and onActivityResult. Startup
 * dialogs chain in order: network error, then update, then rate, then the turntable guide.
 */
package com.free.vpn.shoora.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.VpnService
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import app.net.api.server.Server
import app.update.sdk.check.core.UpdateSdk
import app.sdkinit.DefaultUpdateDialogImpl
import ads.cache.AppLifecycle
import ads.cache.NativeAd
import ads.cache.InterstitialAd
import app.vpn.common.core.connect.analytics.Analytics
import app.vpn.common.core.connect.analytics.AnalyticsTracker
import app.connect.anim.ConnectAnimFactory
import app.connect.dialog.ConnectErrorDialog
import app.connect.dialog.PremiumConnectDialog
import app.connect.dialog.PremiumUseDialog
import app.connect.dialog.RateDialog
import app.connect.dialog.StopConnectDialog
import app.connect.dialog.TurntableGuideDialog
import app.recommend.ConnectAnimController
import app.recommend.FormatUtils
import app.vpn.common.core.connect.recommend.PremiumUse
import app.vpn.common.core.connect.recommend.RecommendApps
import app.vpn.common.core.connect.recommend.RecommendApps.RecommendApp
import app.recommend.RecommendManager
import app.vpn.common.core.connect.recommend.ServerFlag
import app.recommend.SplashConfig
import app.prefs.AppPref
import app.vpn.common.core.prefs.NetworkUtils
import app.vpn.common.utils.click.SafeClick
import com.fast.vpn.lightspeed.R
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.main.adapter.AppListAdapter
import com.free.vpn.shoora.main.conn_anim.ConnectAnimInterface
import com.free.vpn.shoora.main.model.AppProxyModel
import com.free.vpn.shoora.main.model.ConnectModel
import com.free.vpn.shoora.main.model.ConnectModel.ConnectData
import com.free.vpn.shoora.main.model.ConnectModel.ConnectState
import com.free.vpn.shoora.main.turnable.TurntableActivity
import com.free.vpn.shoora.main.widget.AppListHeadView
import com.free.vpn.shoora.main.widget.ServerSelectView
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class MainActivity : BaseActivity(R.layout.activity_main) {

    /**
     * Set when an autoconnect deep link opened or re-entered the activity; after that, back press
     * uses the default behavior instead of backToHome.
     */
    private var isFromDeepLink = false
    /**
     * True while the startup network error dialog is up, so showUpdateDialogIfNeed does nothing
     * until that dialog's callback clears the flag and runs the update check itself.
     */
    private var isNetworkErrorDialogShowing = false

    private val packageModel = AppProxyModel.get()
    private val connectModel: ConnectModel by lazy {
        ConnectModel.getInstance()
    }
    private val connectStateAnimView: ConnectAnimInterface by lazy {
        ConnectAnimFactory.INSTANCE.create(this)
    }

    /**
     * Last state drawn by setConnectState; each call compares the new state with this one to find
     * transitions, and it is only overwritten at the end of that method.
     */
    private var connectState: ConnectState = ConnectState.Unconnected
    private val appStatus = AppLifecycle.companion.instance

    private val connectAnimHelper: ConnectAnimController by lazy {
        ConnectAnimController(mainLayout)
    }

    /**
     * Kept between fetchVpnPermission and onActivityResult so the system permission screen's
     * answer (request code 1) reaches whoever is waiting on the channel.
     */
    private var vpnPermissionChannel: Channel<Boolean>? = null

    private val appAdapter: AppListAdapter by lazy {
        AppListAdapter(this)
    }
    private val listHeadView by lazy {
        AppListHeadView(this)
    }

    /**
     * Waits one second, then connects only if no block dialog was shown and the model is still
     * unconnected, so a repeated deep link does not restart a live or pending connection. The
     * tracking event is sent at once, whether or not the connect happens.
     */
    fun autoConnectByDeepLink(from: String?) {
        info("autoConnectByDeepLink: $from")
        postDelayed(1000) {
            if (!showBlockDialogIfNeed()) {
                if (connectModel.state.isUnconnected) {
                    connectServer()
                }
            }
        }

        Analytics.track("deeplink_action", "app",
            "action" to "autoconnect",
            "from" to from)
    }

    /**
     * With no server chosen, the model picks one through autoConnect(false). A free server
     * connects at once. A premium server needs a confirm dialog, and one use is marked only when
     * the user confirms.
     */
    private fun connectServer() {
        val server = connectModel.currentServer
        if (server == null) {
            connectModel.autoConnect(false)
            return
        }

        // If PremiumUse.canUse() is false, the user can open the turntable or fall back to a
        // normal server; cancelling only records the choice.
        if (server.isPremium) {
            if (PremiumUse.canUse()) {
                PremiumUseDialog(this) {
                    if (it) {
                        connectModel.connectServer(server)
                        PremiumUse.markUsed()
                    }
                    AnalyticsTracker.track("vip_use_confirm_dialog_confirm",
                        "vip_use_confirm_dialog_show",
                        if (it) "yes" else "no",
                        "home",
                        "vip_remain" to AppPref.premiumUseTime.toString()
                    )
                }.show()
                AnalyticsTracker.track("vip_use_confirm_dialog_show", "home")
            } else {
                PremiumConnectDialog(this,
                    { isTurnTable ->
                        if (isTurnTable) {
                            startActivity(Intent(this, TurntableActivity::class.java))
                        } else {
                            // Falling back clears the premium mark on the server view before the
                            // model's next server update arrives.
                            connectModel.autoConnect(false)
                            findViewById<ServerSelectView>(com.free.vpn.shoora.R.id.serverView).setPremium(false)
                        }

                        AnalyticsTracker.track(
                            "vip_not_enough_dialog_show",
                            "vip_not_enough_dialog_confirm",
                            if (isTurnTable) "get_free" else "normal_server",
                            "home")
                    },
                    {
                        AnalyticsTracker.track(
                            "vip_not_enough_dialog_show",
                            "vip_not_enough_dialog_confirm",
                            "cancel",
                            "home")
                    }
                ).show()
                AnalyticsTracker.track("vip_not_enough_dialog_show", "home")
            }
        } else {
            connectModel.connectServer(server)
        }
    }

    private fun currentServer(): Server? = connectModel.currentServer

    /**
     * With network, the model repairs the connection. Without it, the connection is stopped first
     * so it does not stay half up behind the error dialog.
     */
    private fun doFixConnection() {
        info("doFixConnection")
        if (NetworkUtils.isNetworkAvailable(this)) {
            connectModel.fixConnection()
        } else {
            connectModel.stopConnection()
            showNetworkErrorDialog()
        }
    }

    /**
     * Used by the retry button of the connection error dialogs; it goes through connectServer, so
     * premium servers still face the same checks as a normal connect.
     */
    private fun doReconnectAfterError() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            connectServer()
        } else {
            showNetworkErrorDialog()
        }
    }

    /**
     * Returns at once on a finishing activity, so the channel gets no answer from here and the
     * waiting side keeps waiting. VpnService.prepare returns null when permission is already held,
     * and an Intent to show the system consent screen otherwise.
     */
    private fun fetchVpnPermission(channel: Channel<Boolean>?) {
        if (isFinishing) {
            return
        }

        log("fetchVpnPermission")

        vpnPermissionChannel = channel
        var error = false

        // prepare is retried once if the first call throws
        val intent = try {
            VpnService.prepare(applicationContext)
        } catch (e: Exception) {
            logException("fetchVpnPermission error", e)
            try {
                VpnService.prepare(applicationContext)
            } catch (e: java.lang.Exception) {
                error = true
                logException("fetchVpnPermission try again error", e)
                null
            }
        }

        // Both prepare calls failing answers false. A null intent answers true at once. Otherwise
        // the answer comes later from onActivityResult.
        if (error) {
            @Suppress("DEPRECATION_ERROR")
            channel?.offer(false)
        } else if (intent == null) {
            @Suppress("DEPRECATION_ERROR")
            channel?.offer(true)
        } else {
            try {
                info("start request permission")
                // Request code 1 must match the branch in onActivityResult that answers
                // vpnPermissionChannel; if no activity can handle the intent, the channel gets
                // false right away.
                startActivityForResult(intent, 1)
                AnalyticsTracker.track("vpn_auth_dialog_show", "home")
            } catch (e: ActivityNotFoundException) {
                logException(TAG, e)
                @Suppress("DEPRECATION_ERROR")
                channel?.offer(false)
            }
        }
    }

    private fun initAppLayout() {
        listHeadView.setAppProxyClick {
            AppProxyActivity.start(this, "navigation_list")
            Analytics.track("navigation_filter_click", "navigation_list")
        }
        listHeadView.setRecommendClick {
            // Type 1 entries launch the app and record it as recent; type 2 entries go to
            // RecommendManager with the area name; other types do nothing.
            when (it.type) {
                1 -> {
                    onAppClick(it)
                    Analytics.track("navigation_list_click", "navigation_list",
                        "area" to "recommend",
                        "pkg_name" to it.packageName,
                        "app_name" to it.appName)
                }
                2 -> onOperationClick(it, "recommend")
            }

        }
        appAdapter.setHeadView(listHeadView)
        appAdapter.setItemClick {
            // Rows whose payload is not a RecommendApp ignore clicks.
            if (it is RecommendApp) {
                when (it.type) {
                    1 -> {
                        onAppClick(it)
                        Analytics.track("navigation_list_click", "navigation_list",
                            "area" to "all_apps",
                            "pkg_name" to it.packageName,
                            "app_name" to it.appName)
                    }
                    2 -> onOperationClick(it, "all_apps")
                }
            }
        }

        // Five apps per row; the head view set above sits in front of the grid rows.
        appListView.layoutManager = GridLayoutManager(this, 5)
        appListView.adapter = appAdapter

        // The grid starts hidden and unclickable; setConnectState later enables it only while
        // connected.
        appListView.visibility = View.INVISIBLE
        appListView.isEnabled = false
    }

    private fun onAppClick(app: RecommendApp) {
        RecommendApps.launch(this, app.packageName)
        packageModel.addRecentApp(app.packageName)
    }

    /**
     * Reasons 3, 4 and 5 show an error dialog whose button 0 retries through
     * doReconnectAfterError, with a title chosen by reason. Any other reason, including null,
     * shows nothing and sends no error event.
     */
    private fun onConnectionClosed(reason: Int?) {
        if (isFinishing) {
            return
        }

        log("onConnectionClosed: $reason")
        var title: String
        var desc: String

        if (reason == 5 || reason == 4) {
            title = getString(R.string.connection_failed)
            desc = getString(R.string.connection_failed_tip)
            ConnectErrorDialog(this, title, desc, true, true, {}, { which ->
                if (which == 0) {
                    doReconnectAfterError()
                }
            }).show()
        }
        if (reason == 3) {
            title = getString(R.string.server_unavailable)
            desc = getString(R.string.server_unavailable_tip)
            ConnectErrorDialog(this, title, desc, true, true, {}, { which ->
                if (which == 0) {
                    doReconnectAfterError()
                }
            }).show()
        }

        // Same reason codes as above; the empty tag for any other reason suppresses the analytics
        // event.
        val errorTag = when (reason) {
            3 -> "server_establish_error"
            4 -> "revoke"
            5 -> "connect_abort"
            else -> ""
        }

        if(errorTag.isNotEmpty()) {
            AnalyticsTracker.track("connection_error", "home", errorTag)
        }
    }

    private fun onOperationClick(app: RecommendApp, from: String) {
        RecommendManager.instance.onRecommendClick(this, app, from)
    }

    /**
     * On confirm, the close animation runs first, then after a further second the model stops and
     * the link report opens. Because of that order, the stop happens only once the animation's
     * callback fires.
     */
    private fun onStopClick() {
        StopConnectDialog(this, { positive ->
            if (positive) {
                connectAnimHelper.animateClose {
                    postDelayed(1000) {
                        connectModel.stopConnection()
                        startActivity(Intent(this, LinkReportActivity::class.java))
                    }
                }
            }
            AnalyticsTracker.track("stop_dialog",
                "stop_confirm",
                if (positive) "yes" else "no",
                "free_server_recommend"
            )
        }).show()
        AnalyticsTracker.track("stop_dialog", "home")
    }

    /**
     * Redraws the whole screen for a state and starts or stops animations and ad loads only on
     * transitions, because this.connectState still holds the old state until the last line. For
     * example, Connecting then Connected runs the open animation once; Connected again only
     * refreshes visibility and the interstitial loads.
     */
    private fun setConnectState(connectState: ConnectState) {
        val oldState = this.connectState
        info("setConnectState: $connectState $oldState")

        layoutConnectButton.visibility = visibility(connectState.isConnected)
        layoutSpeed.visibility = visibility(connectState.isConnected)
        textConnectTime.visibility = visibility(connectState.isConnected)
        viewDivider.visibility = visibility(connectState.isConnected)
        bannerAdLayout.visibility = visibility(!connectState.isConnected)

        imageConnectedBg.visibility = visibility(connectState.isConnected)

        appListView.visibility = View.INVISIBLE
        appListView.isEnabled = connectState.isConnected

        btnConnect.visibility = visibility(connectState.isUnconnected)
        textConnecting.visibility = visibility(connectState.isConnecting)
        textConnectingTips.visibility = visibility(connectState.isConnecting)

        // The animation view takes plain integers: 0 unconnected, 1 connecting, 2 connected.
        connectStateAnimView.setConnectState(when (connectState) {
            ConnectState.Unconnected -> 0
            ConnectState.Connecting -> 1
            ConnectState.Connected -> 2
        })

        // Entering Connecting scrolls the grid to the top and starts the connecting animation; any
        // other call, including a repeated Connecting, stops it.
        if (connectState != oldState && connectState.isConnecting) {
            appListView.scrollToPosition(0)
            connectStateAnimView.showConnecting()
            connectAnimHelper.startConnectingAnim()
        } else {
            connectStateAnimView.hideConnecting()
            connectAnimHelper.cancelAnim()
        }

        if (connectState.isConnected) {
            connectStateAnimView.showConnected()
            connectAnimHelper.fadeInConnectedBg()
        } else {
            // The server progress is only reset on a change of state, so repeated unconnected
            // updates leave it alone; the transforms below undo any scale or shift left by the
            // open animation.
            if (connectState != oldState) {
                serverView.setProgress(0f)
            }

            connectAnimViewContainer.translationX = 0f
            connectAnimViewContainer.translationY = 0f
            connectAnimViewContainer.scaleX = 1f
            connectAnimViewContainer.scaleY = 1f

            connectStateAnimView.reset()
        }

        // && binds tighter than ||, so the banner reloads when unconnected, or when connecting
        // straight out of a connected state.
        if (connectState.isUnconnected || connectState.isConnecting
            && oldState.isConnected
        ) {
            NativeAd.INSTANCE.pickAd("home_banner") { b, ad ->
                lifecycleScope.launchWhenResumed {
                    bannerAdLayout.setupAd(ad)
                }
            }
        }

        // On the change into Connected, the native ad goes into the list head, and the connected
        // interstitial is shown 500 ms after the open animation finishes.
        if (connectState != oldState && connectState.isConnected) {
            log("start connected anim")
            NativeAd.INSTANCE.pickAd("connected_page_native") { b, ad ->
                lifecycleScope.launch {
                    listHeadView.showNativeAd(ad, !b)
                }
            }

            connectAnimHelper.animateOpen {
                postDelayed(500) {
                    showConnectedAd()
                }
            }

            Analytics.track("navigation_bar")
        }

        // Runs on every connected update, not only the first, so these ad slots are loaded again
        // each time.
        if (connectState.isConnected) {
            InterstitialAd.instance.loadInterstitials(listOf(
                "disconnect_finish_interstitial",
                "in_back_home_interstitial",
                "test_finish_interstitial",
                "back_app_interstitial"
            ))

            log("load native: DISCONNECT_DIALOG_NATIVE")
            NativeAd.loadAd("disconnect_dialog_native", null)

            log("load native: LINK_REPORT_NATIVE")
            NativeAd.loadAd("link_report_native", null)

            AppLifecycle.companion.adShowPending = true
        }

        // Stored last so every check above compares against the previous state.
        this.connectState = connectState
    }

    /**
     * Tries the after-connect interstitial first and falls back to the other slot; both slots are
     * then reloaded for the next connection.
     */
    private fun showConnectedAd() {
        if (InterstitialAd.instance.showInterstitial("connect_finish_after_interstitial")) {
            info("show connect finish after ad")
        } else {
            info("show connect finish ad")
            InterstitialAd.instance.showInterstitial("connect_finish_interstitial")
        }

        InterstitialAd.instance.loadInterstitials(listOf("connect_finish_after_interstitial", "connect_finish_interstitial"))
    }

    /**
     * Whichever branch runs, the turntable guide check follows: straight away, or when the rate
     * dialog's callback fires.
     */
    private fun showRateDialogIfNeed() {
        if (app.recommend.RateDialog.INSTANCE.shouldShowRate(this)) {
            RateDialog(this) {
                showTurntableGuileIfNeed()
            }.show()
            AppPref.lastShowRateDialogTime = System.currentTimeMillis()

            AnalyticsTracker.track("rating_dialog_show", "home")
        } else {
            showTurntableGuileIfNeed()
        }
    }

    private fun showTurntableGuileIfNeed() {
        // The guide shows at most once, only after enough app entries, and is posted so the button
        // has been laid out before its screen position is read for the dialog.
        if (!AppPref.hasShowTurntableGuide && AppPref.enterAppTimes >= SplashConfig.INSTANCE.showGuideEnterAppTimes) {
            btnTurntable.post {
                val location = IntArray(2)
                btnTurntable.getLocationOnScreen(location)
                TurntableGuideDialog(this, location, onClick = { _ ->
                    startActivity(Intent(this, TurntableActivity::class.java))
                    Analytics.track("luckywheel_enter",
                        if (connectModel.state.isConnected) "home_connected" else "home_unconnect",
                        "from" to "guide")
                }).show()

                Analytics.track("luckywheel_guide")
            }
        }
    }

    private fun showUpdateDialogIfNeed() {
        if (isNetworkErrorDialogShowing) {
            // do not show update dialog if network error dialog showing
            return
        }

        // The cooldown is in minutes converted to milliseconds; with checkUpdateCD = 30 the dialog
        // may show again only after 1,800,000 ms. When skipped, the chain goes on to the rate
        // dialog.
        if (System.currentTimeMillis() - AppPref.lastShowUpdateDialogTime > SplashConfig.INSTANCE.checkUpdateCD * 60 * 1000
            && UpdateSdk.needUpdate(this)
        ) {
            val updater = UpdateSdk.getUpdater()
            val dialog = DefaultUpdateDialogImpl()
            dialog.pageName = "home"
            dialog.setDismissCallback {
                showRateDialogIfNeed()
            }
            updater.setDialog(dialog)
            updater.getChecker().check()
            // The show time is stored only if an update is still needed after the check, so the
            // cooldown starts only when a dialog could actually have appeared.
            if (UpdateSdk.needUpdate(this)) {
                AppPref.lastShowUpdateDialogTime = System.currentTimeMillis()
            }
        } else {
            showRateDialogIfNeed()
        }
    }

    /**
     * Entries are sorted by name before display, and the whole grid is redrawn on each new list.
     */
    private fun updateAppInfos(list: List<RecommendApp>) {
        info("add app infos ${list.size}")
        val items = list.map { AppListAdapter.Item(it.type, it.appName, it.icon, it) }
            .sortedBy { it.name }
        appAdapter.setData(items)
        appAdapter.notifyDataSetChanged()
    }

    /**
     * Speeds and connected time come already formatted from FormatUtils; this runs for each
     * non-null value the model emits.
     */
    private fun updateConnectData(data: ConnectData) {
        textUploadSpeed.text = FormatUtils.INSTANCE.formatSpeed(data.bytesIn)
        textDownloadSpeed.text = FormatUtils.INSTANCE.formatSpeed(data.bytesOut)
        val timeFormatted = FormatUtils.INSTANCE.formatDuration(data.duration)
        textConnectTime.text = timeFormatted
    }

    /**
     * An autoconnect deep link is handled only once the activity is resumed, so the dialogs and
     * connect flow never start on a hidden screen.
     */
    override fun initData() {
        intent.data?.let {
            if (it.host == "autoconnect") {
                isFromDeepLink = true
                val from = it.getQueryParameter("from") ?: ""
                lifecycleScope.launchWhenResumed {
                    autoConnectByDeepLink(from)
                }
            }
        }

        // Method references tie the model to this instance; onDestroy clears them.
        connectModel.fetchVpnPermission = this::fetchVpnPermission
        connectModel.onConnectionClosed = this::onConnectionClosed
        appStatus.register()
    }

    override fun initModels() {
        // A Connected update that arrives during Connecting first lets the connecting animation
        // finish, then redraws; every other state redraws directly. Null values are ignored by all
        // the observers here.
        connectModel.stateData.observe(this, Observer {
            if (it != null) {
                if (it.isConnected && connectState.isConnecting) {
                    connectAnimHelper.finishConnecting()
                    setConnectState(it)
                } else {
                    setConnectState(it)
                }
            }
        })

        connectModel.connectData.observe(this, Observer { data ->
            if (data != null) {
                updateConnectData(data)
            }
        })

        connectModel.currentServerData.observe(this, Observer { server ->
            if (server != null) {
                serverView.setServer(
                    server.nation ?: "", ServerFlag.of(server), server.isPremium)
            }
        })

        packageModel.getProxyAppData().observe(this, Observer { list ->
            if (list != null) {
                updateAppInfos(list)
            }
        })

        packageModel.getRecommendAppData().observe(this, Observer { list ->
            if (list != null) {
                listHeadView.setRecommendApps(list)
            }
        })

    }

    /**
     * Wires the buttons, builds the app grid and installs the state animation view, then shows the
     * startup block or network dialog.
     */
    override fun initViews() {

        btnSetting.setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
            Analytics.track("settings_click", "home")
        }

        btnTurntable.setOnClickListener {
            startActivity(Intent(this, TurntableActivity::class.java))
            Analytics.track("luckywheel_enter", if (connectModel.state.isConnected) "home_connected" else "home_unconnect", "from" to "normal")
        }

        serverView.setOnClickListener {
            // Server changes are refused while connecting; only a toast appears, but the click is
            // still tracked.
            if (connectModel.state.isConnecting) {
                toast("Connecting...")
            } else {
                startActivity(Intent(this, ServerSelectActivity::class.java))
            }
            Analytics.track("server_list_click", "home")
        }

        layoutTest.setOnClickListener {
            NetworkTestActivity.start(this)
            Analytics.track("check_click", "home",
                "server_country" to (currentServer()?.abbreviation ?: ""),
                "server_city" to (currentServer()?.cityName ?: ""))
        }

        layoutFix.setOnClickListener(SafeClick.wrap {
            doFixConnection()
            Analytics.track("fix_click", "home",
                "server_country" to (currentServer()?.abbreviation ?: ""),
                "server_city" to (currentServer()?.cityName ?: ""))
        })

        btnConnect.setOnClickListener(SafeClick.wrap {
            if (NetworkUtils.isNetworkAvailable(this)) {
                connectServer()
            } else {
                showNetworkErrorDialog()
            }
            Analytics.track("connect_click", "home")
        })
        btnStop.setOnClickListener(SafeClick.wrap {
            onStopClick()
            Analytics.track("stop_click", "home")
        })

        initAppLayout()

        connectAnimViewContainer.removeAllViews()
        connectAnimViewContainer.addView(connectStateAnimView)

        // A block dialog takes priority; otherwise, with no network, the error dialog holds back
        // the update check until it closes.
        if (!showBlockDialogIfNeed()) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showNetworkErrorDialog {
                    isNetworkErrorDialogShowing = false
                    showUpdateDialogIfNeed()
                }
                isNetworkErrorDialogShowing = true
            }
        }
    }

    /**
     * Request code 1023 reports a result from another screen, request code 1 answers the VPN
     * permission request, and all other codes go to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1023) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra counts as 1; only a result of 2 starts a fix.
                val result = data?.getIntExtra("EXTRA_RESULT", 1)
                if (result == 2) {
                    info("do fix after test")
                    doFixConnection()
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                info("onActivityResult : $requestCode")
                @Suppress("DEPRECATION_ERROR")
                vpnPermissionChannel?.offer(true)
                AnalyticsTracker.track("vpn_auth_dialog_show", "vpn_auth_confirm", "yes")
            } else {
                log("Failed to start AppVpnService")
                @Suppress("DEPRECATION_ERROR")
                vpnPermissionChannel?.offer(false)
                AnalyticsTracker.track("vpn_auth_dialog_show", "vpn_auth_confirm", "no")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Both paths mark the app as backgrounded for the ad lifecycle tracker.
     */
    override fun onBackPressed() {
        if (isFromDeepLink) {
            super.onBackPressed()
        } else {
            backToHome()
        }

        AppLifecycle.companion.backgrounded = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The model's callbacks are cleared so they no longer point at this activity.
        connectModel.fetchVpnPermission = null
        connectModel.onConnectionClosed = null
        // Any running connect animation is reset along with the callbacks, so none of it runs past
        // this activity.
        connectAnimHelper.resetConnectAnim()
    }

    /**
     * Same deep link handling as initData, for an intent that arrives while the activity already
     * exists.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.data?.let {
            if (it.host == "autoconnect") {
                isFromDeepLink = true
                val from = it.getQueryParameter("from") ?: ""
                lifecycleScope.launchWhenResumed {
                    autoConnectByDeepLink(from)
                }
            }
        }
    }

    /**
     * A failure in super.onResume or the page event is only logged, so the update dialog check
     * after the try still runs on every resume.
     */
    override fun onResume() {
        try {
            super.onResume()

            val state = connectModel.state
            val connectTag = when {
                state.isConnected -> "connected"
                state.isConnecting -> "connecting"
                else -> "unconnected"
            }

            Analytics.track("home",
                "page_status" to connectTag,
                "vip_chance" to AppPref.premiumUseTime.toString()
            )
        } catch (e: Throwable) {
            log(e)
        }
        showUpdateDialogIfNeed()
    }

}
