/*
 * Wires each settings row to its action and reads the current values when the screen opens. The
 * notification switch starts from AppPref, and each toggle saves the new state and also passes it
 * to VpnManager.setAutoReconnect, so the two settings always change together.
 */
package com.free.vpn.shoora.main

import android.widget.Switch
import android.widget.TextView
import app.connect.dialog.RateDialog
import app.net.api.VpnManager
import app.prefs.AppPref
import app.update.sdk.check.core.UpdateSdk
import com.fast.vpn.lightspeed.R
import com.free.vpn.library.base.BaseActivity

/** Settings: the status-bar notification, apps without VPN, feedback, rating, updates, version. */
class SettingActivity : BaseActivity(R.layout.activity_setting) {
    override fun initViews() {
        findViewById<Switch>(R.id.btnNotification).apply {
            isChecked = AppPref.notificationSwitch
            setOnCheckedChangeListener { _, checked ->
                AppPref.notificationSwitch = checked
                VpnManager.setAutoReconnect(checked)
            }
        }
        findViewById<TextView>(R.id.btnProxy).setOnClickListener { AppProxyActivity.start(this, "setting") }
        findViewById<TextView>(R.id.btnFeedback).setOnClickListener { FeedBackActivity.start(this, "setting", "feedback") }
        // The rate dialog's callback is empty, so nothing on this screen reacts to the rating.
        findViewById<TextView>(R.id.btnRateUs).setOnClickListener { RateDialog(this) {}.show() }
        findViewById<TextView>(R.id.btnCheckForUpdate).setOnClickListener {
            // The updater's checker runs only when the update SDK reports a newer version;
            // otherwise a toast says there is none.
            if (UpdateSdk.needUpdate(this)) {
                UpdateSdk.getUpdater().getChecker().check()
            } else {
                toast(getString(R.string.no_update))
            }
        }
        // versionName can be null, so an empty string fills the version text in that case.
        findViewById<TextView>(R.id.tvVersion).text =
            getString(R.string.version, packageManager.getPackageInfo(packageName, 0).versionName ?: "")
    }
}
