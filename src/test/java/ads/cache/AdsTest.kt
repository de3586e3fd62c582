/*
 * Robolectric tests, run under HostRunner, of ad gating. One checks that an interstitial placement
 * shows once and is then held back. The other checks that a native placement switched off in
 * preferences leaves its container empty.
 */
package ads.cache

import android.os.Looper
import android.view.ViewGroup
import app.sdk.core.storage.prefs.AppPrefs
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.MainActivity
import host.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class AdsTest {
    @Test
    fun anInterstitialShowsOnceThenTheFrequencyRulesHoldIt() {
        val ads = InterstitialAd.instance
        ads.prepare("test_finish_interstitial", null)
        assertTrue(ads.showInterstitial("test_finish_interstitial"))
        ads.prepare("test_finish_interstitial", null)
        // A second prepare does not make the placement showable again right away.
        assertFalse(ads.showInterstitial("test_finish_interstitial"))
    }

    @Test
    fun aSwitchedOffNativePlacementStaysEmpty() {
        // commit, unlike apply, writes the switch synchronously, before the activity reads it.
        AppPrefs.INSTANCE.getPrefs("buss", "home_banner").edit().putBoolean("switch", false).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Running the pending main-looper tasks lets any ad load finish before the banner's
        // children are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, main.findViewById<ViewGroup>(R.id.bannerAdLayout).childCount)
    }
}
