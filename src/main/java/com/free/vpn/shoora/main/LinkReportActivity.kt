/*
 * Shows the last connection result held by the shared ConnectModel: its duration and the bytes in
 * and out, formatted by FormatUtils, plus a cached native ad. The observer rewrites both texts
 * every time the result LiveData changes while this screen is active.
 */
package com.free.vpn.shoora.main

import android.widget.TextView
import ads.cache.NativeAd
import app.recommend.FormatUtils
import com.fast.vpn.lightspeed.R
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.main.model.ConnectModel
import com.free.vpn.shoora.main.widget.SkinNativeAdView

/** The report of the session that just ended: how long it lasted and its traffic. */
class LinkReportActivity : BaseActivity(R.layout.activity_link_report) {
    override fun initModels() {
        ConnectModel.getInstance().connectResult.observe(this) { result ->
            if (result == null) return@observe
            findViewById<TextView>(R.id.textDuration).text =
                getString(R.string.duration, FormatUtils.INSTANCE.formatDuration(result.duration))
            findViewById<TextView>(R.id.textDetail).text = getString(
                R.string.traffic,
                FormatUtils.INSTANCE.formatSize(result.totalBytesIn),
                FormatUtils.INSTANCE.formatSize(result.totalBytesOut)
            )
        }
    }

    override fun initViews() {
        findViewById<SkinNativeAdView>(R.id.nativeAdView).setupAd(NativeAd.INSTANCE.getAd("link_report_native", true))
    }
}
