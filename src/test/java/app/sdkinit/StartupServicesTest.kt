/*
 * Checks that the served config reaches the startup services, and that the splash waits for the
 * configured time before starting MainActivity.
 */
package app.sdkinit

import android.os.Looper
import app.feature.module.activation.api.ActivationService
import app.feature.module.base.core.ServiceLocator
import app.recommend.SplashConfig
import app.update.sdk.check.core.UpdateSdk
import com.free.vpn.shoora.SplashActivity
import com.free.vpn.shoora.main.MainActivity
import host.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(HostRunner::class)
class StartupServicesTest {
    @Test
    fun servedConfigSetsTheSplashTimeAndOffersTheUpdateAfterActivation() {
        // Polls for up to 100 × 50 ms, 5 s in all, until the config has set the splash time.
        repeat(100) { if (SplashConfig.INSTANCE.splashPageTime != 1000) Thread.sleep(50) }
        assertEquals(1000, SplashConfig.INSTANCE.splashPageTime)
        assertTrue(UpdateSdk.needUpdate(RuntimeEnvironment.getApplication()))
        assertTrue(ServiceLocator.get(ActivationService::class.java).getDid()!!.isNotEmpty())

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 900 ms of looper time is still inside the 1000 ms splash, so nothing has started yet.
        // 200 ms more, 1100 ms in all, passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
