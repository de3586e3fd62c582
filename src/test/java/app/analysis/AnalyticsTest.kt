/*
 * End-to-end Robolectric tests of analytics: connection rows passing through the local database to
 * the test backend, the statistics event file, and the log files. waitFor polls a condition while
 * advancing the main looper, and openAndTapConnect starts MainActivity and taps Connect. The first
 * test drives a whole connect and disconnect through both helpers.
 */
package app.analysis

import android.app.Activity
import android.os.Looper
import android.view.View
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.main.model.ConnectModel
import com.miderex.sdk.db.AppDatabase
import host.HostRunner
import host.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(HostRunner::class)
class AnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
        // Runs seconds × 20 rounds of 50 ms each. The default of 20 gives 400 rounds, about 20 s
        // of both real and looper time.
        repeat(seconds * 20) {
            if (condition()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // A last check after the final round, so a condition met during the last sleep still
        // passes.
        assertTrue("timed out", condition())
    }

    private fun openAndTapConnect(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // One second of looper time lets the screen's start-up work settle before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        main.findViewById<View>(R.id.btnConnect).performClick()
        return main
    }

    @Test
    fun aSessionLeavesOverviewAndDisconnectRowsThatTheUploadLoopSendsAndDeletes() {
        val main = openAndTapConnect()
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        // Returns RESULT_OK to the activity that the tap started for a result, so the connect can
        // go on.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitFor { ConnectModel.getInstance().state.isConnected }
        ConnectModel.getInstance().stopConnection()
        val rows = { Backend.received.filter { it.path.endsWith("/conn") || it.path.endsWith("/disc") } }
        waitFor(60) { rows().map { it.path.substringAfterLast('/') }.toSet() == setOf("conn", "disc") }
        // Decoded rows carry the chosen city and server.
        assertTrue(rows().all { it.body.contains("\"c\":") && it.body.contains("\"v\":") })
        // Room refuses main-thread queries, so the count runs on a fresh executor thread and the
        // test blocks on its result.
        val left = { Executors.newSingleThreadExecutor().submit<Int> { AppDatabase.getInstance(app).logDao().getLogs(10)?.size ?: 0 }.get() }
        waitFor(20) { left() == 0 }
        // Each row went up once, under its own path.
        assertEquals(listOf("conn", "disc"), rows().map { it.path.substringAfterLast('/') }.sorted())
    }

    @Test
    fun aTapOnConnectIsAnEventOfTheStatisticsService() {
        openAndTapConnect()
        assertTrue(File(app.filesDir, "statistics/events.log").readText().contains("connect_click"))
    }

    @Test
    fun logLinesGoToTheProcessLogAndTheCrashReporter() {
        val log = File(app.getExternalFilesDir(null) ?: app.filesDir, "${app.packageName}.log")
        waitFor { log.exists() && log.readText().contains("init-helper") }
        waitFor { File(app.filesDir, "crashlytics.log").exists() }
        assertEquals(true, File(app.filesDir, "crashlytics.log").readText().isNotEmpty())
    }
}
