/*
 * Spins the wheel image two full turns while asking ApiService for a verified result. A reward
 * from the backend is added to the stored premium uses, and the credit count is redrawn. Opening
 * the screen marks the guide as seen.
 */
package com.free.vpn.shoora.main.turnable

import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.prefs.AppPref
import app.turntable.net.ApiService
import com.fast.vpn.lightspeed.R
import com.free.vpn.library.base.BaseActivity
import kotlinx.coroutines.launch

/** The lucky wheel: a spin the backend verifies wins premium uses. */
class TurntableActivity : BaseActivity(R.layout.activity_turntable) {
    override fun initViews() {
        AppPref.hasShowTurntableGuide = true
        showCredits()
        findViewById<TextView>(R.id.btn_pointer).setOnClickListener { spin(it) }
    }

    private fun spin(button: View) {
        // Stays disabled until the request returns, so a second tap cannot start a parallel spin.
        button.isEnabled = false
        findViewById<View>(R.id.img_wheel).animate().rotationBy(720f).setDuration(1000).start()
        lifecycleScope.launch {
            // A null anywhere in the response chain gives a null reward, which counts as a failed
            // spin.
            val reward = ApiService.getVerifyResult()?.data?.reward
            val text = findViewById<TextView>(R.id.textResult1)
            if (reward == null) {
                text.setText(R.string.spin_failed)
            } else {
                // Adds to the stored count; for example, 2 uses plus a reward of 3 stores 5.
                AppPref.premiumUseTime = AppPref.premiumUseTime + reward
                text.text = getString(R.string.reward, reward)
                showCredits()
            }
            button.isEnabled = true
        }
    }

    private fun showCredits() {
        findViewById<TextView>(R.id.tv_credits).text = getString(R.string.credits, AppPref.premiumUseTime)
    }
}
