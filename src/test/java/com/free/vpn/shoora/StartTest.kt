/*
 * Tests the first launch from the launcher through the splash to the main screen, and the two
 * paths of the back key. The launch test also waits for an upload to the act path carrying this
 * device's id. The back test compares a plain start with one opened by a deep link.
 */
package com.free.vpn.shoora

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import app.device.info.DeviceInfo
import app.prefs.AppPref
import com.free.vpn.shoora.main.MainActivity
import host.HostRunner
import host.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(HostRunner::class)
class StartTest {
    @Test
    fun launcherPassesSplashToUnconnectedMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // This splash is counted as the first entry into the app.
        assertEquals(1, AppPref.enterAppTimes)
        // 2.1 s of looper time covers the splash delay, so the next activity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(main.findViewById<View>(R.id.btnConnect).isShown)
        assertTrue(main.findViewById<View>(R.id.serverView).isShown)
        assertFalse(main.findViewById<View>(R.id.btnStop).isShown)
        // The VPN SDK's install runs to its end: its SDK-init row is uploaded.
        val initRow = { Backend.received.any { it.path.endsWith("/act") && it.query!!.contains("uuid=" + DeviceInfo.getUniqueId()) } }
        // Polls up to 100 times at 100 ms each, 10 s in all, before the final assert.
        repeat(100) { if (!initRow()) Thread.sleep(100) }
        assertTrue(initRow())
    }

    @Test
    fun backGoesHomeUnlessOpenedByDeepLink() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without a deep link, back starts the home screen and the activity stays open.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertTrue(shadowOf(main).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lightspeed://autoconnect?from=test"))
        val linked = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        // When opened by the link, back finishes the activity instead.
        linked.onBackPressed()
        assertTrue(linked.isFinishing)
    }
}
