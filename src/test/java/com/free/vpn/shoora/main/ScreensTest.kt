/*
 * Exercises the app's other screens under HostRunner: settings, the wheel, the network test, the
 * bypass list, feedback, the launcher grid and the dialogs shown on resume. Each test builds its
 * activity with open(), which also advances the main looper one second. It then acts on views and
 * checks AppPref, SettingsStore, the requests the backend received or the intents the activity
 * started. Background work is awaited by waitFor, which alternates real sleeps with looper time.
 */
package com.free.vpn.shoora.main

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import app.connect.dialog.RateDialog
import app.connect.dialog.TurntableGuideDialog
import app.connection.servers.SettingsStore
import app.prefs.AppPref
import app.recommend.RecommendManager
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.dialog.UpdateDialog
import com.free.vpn.shoora.main.model.AppProxyModel
import com.free.vpn.shoora.main.model.ConnectModel
import com.free.vpn.shoora.main.turnable.TurntableActivity
import host.HostRunner
import host.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(HostRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * At most 200 rounds of 50 ms sleep plus 50 ms looper time, about 10 s of each, then one last
     * check that fails with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue("timed out", condition())
    }

    /**
     * The intent, when given, is handed to the activity; with null, Robolectric builds a default
     * one.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    @Test
    fun settingsSwitchTheNotificationAndOpenTheAppProxy() {
        val settings = open(SettingActivity::class.java)
        val before = AppPref.notificationSwitch
        settings.findViewById<View>(R.id.btnNotification).performClick()
        // One tap must flip both the preference and SettingsStore, so the two stores agree.
        assertEquals(!before, AppPref.notificationSwitch)
        assertEquals(!before, SettingsStore.INSTANCE.isNotificationEnabled)
        settings.findViewById<View>(R.id.btnProxy).performClick()
        assertEquals(AppProxyActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }

    @Test
    fun aSpinAddsTheVerifiedPremiumUses() {
        val wheel = open(TurntableActivity::class.java)
        val before = AppPref.premiumUseTime
        wheel.findViewById<View>(R.id.btn_pointer).performClick()
        waitFor { AppPref.premiumUseTime > before }
        // A spin adds between 1 and 3 uses, and the backend must have received the verify request.
        assertTrue(AppPref.premiumUseTime - before in 1..3)
        assertTrue(Backend.received.any { it.path == "/api/turntable/verify" })
    }

    @Test
    fun networkTestReturnsItsResultAndNeedsFixMakesTheMainScreenFix() {
        val main = open(MainActivity::class.java)
        NetworkTestActivity.start(main)
        val request = shadowOf(main).nextStartedActivityForResult
        // The network test is started for a result with request code 1023, and that same intent
        // opens the test screen.
        assertEquals(1023, request.requestCode)
        val test = open(NetworkTestActivity::class.java, request.intent)
        waitFor { shadowOf(test).resultIntent != null }
        // The test screen sets its result by itself; the network here works, so RESULT_WORKS is
        // expected.
        assertEquals(NetworkTestActivity.RESULT_WORKS, shadowOf(test).resultIntent.getIntExtra(NetworkTestActivity.EXTRA_RESULT, 0))

        // Handing RESULT_NEEDS_FIX back to the main screen must start a connection.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(NetworkTestActivity.EXTRA_RESULT, NetworkTestActivity.RESULT_NEEDS_FIX))
        assertTrue(ConnectModel.getInstance().state.isConnecting)
    }

    /**
     * Registers a MAIN/LAUNCHER activity for the package in the shadow package manager, so
     * launcher queries find it; the class name is made from the package name.
     */
    private fun install(packageName: String) {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun aChosenAppIsKeptOutOfTheTunnel() {
        install("com.example.notes")
        // Loaded after the install, so the list can hold the package just added.
        AppProxyModel.get().loadAppInfos()
        val screen = open(AppProxyActivity::class.java, Intent().putExtra("from", "test"))
        val list = screen.findViewById<ListView>(R.id.listView)
        waitFor { (list.adapter?.count ?: 0) > 0 }
        // A click on the first row must put that app into the bypass set of both AppPref and
        // SettingsStore.
        list.performItemClick(null, 0, 0)
        assertEquals(setOf("com.example.notes"), AppPref.noProxyAppSet)
        assertEquals(listOf("com.example.notes"), SettingsStore.INSTANCE.lastNotUsingProxyApps?.toList())
    }

    @Test
    fun feedbackReachesTheBackend() {
        val main = open(MainActivity::class.java)
        FeedBackActivity.start(main, "settings", "feedback")
        // start() only records an intent on the main activity; the feedback screen is built from
        // that intent.
        val screen = open(FeedBackActivity::class.java, shadowOf(main).nextStartedActivity)
        screen.findViewById<EditText>(R.id.editContent).setText("The wheel is slow")
        screen.findViewById<View>(R.id.btnOk).performClick()
        // Waits for a request on the add_feedback path whose body holds the typed text.
        waitFor { Backend.received.any { it.path == "/api/feedback/feedback/add_feedback" && it.body.contains("The wheel is slow") } }
    }

    @Test
    fun anInstalledAppLaunchesFromTheGridAndBecomesRecent() {
        install("com.example.notes")
        val main = open(MainActivity::class.java)
        AppProxyModel.get().loadAppInfos()
        val grid = main.findViewById<RecyclerView>(R.id.appListView)
        // More than one item is needed because the click goes to position 1, where the installed
        // app is expected.
        waitFor { (grid.adapter?.itemCount ?: 0) > 1 }
        // A RecyclerView creates no child views until measured and laid out, so it is sized by
        // hand before a view holder can be found.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1000, 2000)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("com.example.notes", shadowOf(main).nextStartedActivity.component?.packageName)
        // Launching the app must also put its package into the recent app list.
        assertTrue(AppPref.recentAppList.contains("com.example.notes"))
        // An operation item with a null field is still listed.
        assertEquals("Maps", RecommendManager.instance.parseAppList("""[{"name": "Maps", "deeplink": null}]""").single().appInfo?.name)
    }

    @Test
    fun onResumeTheUpdateThenTheRateThenTheGuideShow() {
        // With enterAppTimes at 3, the dialogs come in order: update, then rate, then the
        // turntable guide, each after the one before is dismissed.
        AppPref.enterAppTimes = 3
        val main = open(MainActivity::class.java)
        // The update prompt is a dialog fragment, so it is found in the fragment manager rather
        // than through ShadowDialog.
        val update = main.supportFragmentManager.fragments.filterIsInstance<UpdateDialog>().single()
        update.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() is RateDialog)
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() is TurntableGuideDialog)
    }
}
