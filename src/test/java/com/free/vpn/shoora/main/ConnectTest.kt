/*
 * Drives the main screen under HostRunner: each test builds MainActivity with open(), taps its
 * buttons, answers the VPN permission request and watches the shared ConnectModel until its state
 * changes. Work off the main thread runs beside a main looper that only moves when the test moves
 * it, so every wait sleeps on the test thread and then idles the looper by hand. Without that idle
 * step, no posted callback, timer or LiveData update would run. connect() must follow open(),
 * because it reads the activity that open() started and the model it updates.
 */
package com.free.vpn.shoora.main

import android.app.Activity
import android.app.NotificationManager
import android.net.ConnectivityManager
import app.base.core.feature.connect.recommend.RecommendServers
import app.connect.dialog.ConnectErrorDialog
import app.connect.dialog.PremiumConnectDialog
import app.connect.dialog.PremiumUseDialog
import app.connection.servers.VpnRepository
import app.net.api.VpnManager
import app.prefs.AppPref
import app.recommend.FormatUtils
import com.miderex.core.BaseVpnService
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.model.ConnectModel
import host.Download
import host.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

@RunWith(HostRunner::class)
class ConnectTest {
    /**
     * Polls up to 300 times, each round sleeping 50 ms of real time and then advancing the main
     * looper 50 ms, so background threads and scheduled main-thread work both move (about 15 s of
     * each in all); after the last round the condition is checked once more and a failure reads
     * "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue("timed out", condition())
    }

    /**
     * Set by open() and used later to pause and stop that same activity; being lateinit, it throws
     * if read before open().
     */
    private lateinit var screen: ActivityController<MainActivity>

    private fun open(): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        // The user looks at the screen a moment before the first tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return main
    }

    private fun tap(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Waits for either a permission request or an already connected state, since with permission
     * granted no request is started; a request, when present, is answered RESULT_OK, and the last
     * wait covers the service coming up.
     */
    private fun connect(main: MainActivity) {
        tap(main.findViewById(R.id.btnConnect))
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null || model.state.isConnected }
        // The VPN permission dialog, answered as a user would.
        shadowOf(main).nextStartedActivityForResult?.let { shadowOf(main).receiveResult(it.intent, Activity.RESULT_OK, null) }
        waitFor { model.state.isConnected }
    }

    /**
     * Getters rather than stored values, so each use reads the current singleton, and dialog
     * always gives the latest dialog shown.
     */
    private val model get() = ConnectModel.getInstance()
    private val dialog get() = ShadowDialog.getLatestDialog()

    @Test
    fun connectButtonReachesConnectedWithLiveTrafficAndTheNotification() {
        val main = open()
        connect(main)
        val time = main.findViewById<TextView>(R.id.textConnectTime)
        val first = time.text.toString()
        // The connect time text must change after its first reading, which shows the screen keeps
        // updating while connected.
        waitFor { time.text.toString() != first }
        assertTrue(main.findViewById<View>(R.id.btnStop).isShown)

        val manager = main.getSystemService(NotificationManager::class.java)
        // The notification is found by the id the service itself uses, and its content intent must
        // reopen MainActivity.
        val notification = shadowOf(manager).getNotification(BaseVpnService.notificationId())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)

        // Back while connected leaves the app, which triggers the back-to-app interstitial.
        main.onBackPressed()
        // Pausing and stopping the controller is what makes the app count as left; only after that
        // is the trigger expected in the events log under filesDir.
        screen.pause().stop()
        assertTrue(File(main.filesDir, "statistics/events.log").readText().contains("back_app_trigger"))
    }

    @Test
    fun stopAsksThenShowsTheLinkReportOfTheSession() {
        val main = open()
        connect(main)
        // All 300 000 bytes must come through the local SOCKS5 proxy, so the session has real
        // traffic to report.
        assertEquals(300_000, Download.throughProxy(300_000))
        Thread.sleep(2000) // the proxy reports its totals once a second
        tap(main.findViewById(R.id.btnStop))
        // The stop only asks first; the OK button of the confirmation dialog is what stops.
        dialog.findViewById<View>(R.id.btnOk).performClick()
        // Both are needed: the unconnected state and the session result, which carries the byte
        // totals the report shows.
        waitFor { model.state.isUnconnected && model.connectResult.value != null }
        val report = shadowOf(main).nextStartedActivity
        assertEquals(LinkReportActivity::class.java.name, report.component?.className)
        // Robolectric only records a started activity, so the report screen is built by hand from
        // the recorded intent.
        val screen = Robolectric.buildActivity(LinkReportActivity::class.java, report).setup().get()
        val down = model.connectResult.value!!.totalBytesOut
        // The report's Down figure is totalBytesOut, so it must be at least the bytes fetched, and
        // the detail text must end with it as FormatUtils formats it.
        assertTrue(down >= 300_000)
        assertTrue(screen.findViewById<TextView>(R.id.textDetail).text.endsWith("Down " + FormatUtils.INSTANCE.formatSize(down)))
    }

    @Test
    fun aStopWhileTheSuccessIsHeldBackStaysUnconnected() {
        // Animation frames move the clock only when the test does.
        ShadowChoreographer.setPaused(true)
        val main = open()
        val states = mutableListOf<ConnectModel.ConnectState>()
        // Records every state the model publishes from here on; observeForever needs no lifecycle
        // owner.
        model.stateData.observeForever { states += it }
        tap(main.findViewById(R.id.btnConnect))
        // Unlike connect(), this expects the permission request to be made.
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // The service reports success; the screen holds it back for the connected delay (1 s),
        // and the clock moves at most 10 ms from then to the stop.
        repeat(600) { if (!VpnRepository.getInstance().isConnected()) Thread.sleep(50).also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) } }
        // Half a second of real time lets the success reach the main thread's queue; idle() then
        // runs what is due without moving the clock, so the 1 s hold has not passed and the state
        // is still connecting.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(model.state.isConnecting)
        // Cleared so only the states after the stop are checked.
        states.clear()
        model.stopConnection()
        // Three seconds is well past the 1 s hold, so a held-back success that still fired would
        // appear in states.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(model.state.isUnconnected)
        assertTrue(states.none { it.isConnected })
    }

    @Test
    fun aStopWithNothingConnectedStartsNoConnection() {
        val main = open()
        // A disconnect with nothing running must leave the model unconnected and must not start a
        // VPN permission request.
        VpnManager.disconnect(main)
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(model.state.isUnconnected)
        assertEquals(null, shadowOf(main).peekNextStartedActivityForResult())
    }

    @Test
    fun premiumServerSpendsAUseAndWithNoneLeftOffersTheWheel() {
        val main = open()
        // Takes the first server of the first premium group; fetchServerGroups is a suspend call,
        // hence runBlocking.
        val tokyo = runBlocking { RecommendServers.fetchServerGroups() }.first { it.premium }.servers.first()
        model.onServerSelected(tokyo)
        // Selecting the premium server does not spend the use yet: the count stays 1 until the
        // PremiumUseDialog is confirmed, which drops it to 0 and starts connecting.
        assertEquals(1, AppPref.premiumUseTime)
        tap(main.findViewById(R.id.btnConnect))
        assertTrue(dialog is PremiumUseDialog)
        dialog.findViewById<View>(R.id.btnOk).performClick()
        assertEquals(0, AppPref.premiumUseTime)
        assertTrue(model.state.isConnecting)

        // With no uses left, connecting again to the same premium server shows
        // PremiumConnectDialog instead.
        model.stopConnection()
        tap(main.findViewById(R.id.btnConnect))
        assertTrue(dialog is PremiumConnectDialog)
    }

    @Test
    fun errorsShowTheirDialogsAndOfflineConnectShowsTheNetworkDialog() {
        val main = open()
        // A closed connection with STOP_REASON_ESTABLISH_ERROR, every other field zero or empty,
        // must bring a ConnectErrorDialog titled server_unavailable; idle() lets the posted dialog
        // show.
        model.onConnectionClosed(0, 0, 0, 0, "", 0, "", 0, false, ConnectModel.STOP_REASON_ESTABLISH_ERROR, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog is ConnectErrorDialog)
        assertEquals(main.getString(R.string.server_unavailable), dialog.findViewById<TextView>(R.id.textTitle).text)
        dialog.dismiss()

        // With no active network, the connect tap shows the network_error alert and the model
        // never leaves the unconnected state.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tap(main.findViewById(R.id.btnConnect))
        assertTrue(model.state.isUnconnected)
        assertEquals(main.getString(R.string.network_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
