/*
 * Inflates the head layout into a vertical LinearLayout and offers setters that the home screen
 * calls: the proxy entry click, the recommended-app click and list, and the native ad.
 * setRecommendApps rebuilds the row each time. Each cell reads the click callback only when
 * tapped, so setting the callback later still works.
 */
package com.free.vpn.shoora.main.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.sdk.core.ads.mediation.config.model.LoadedNativeAd
import app.vpn.common.core.connect.recommend.RecommendApps.RecommendApp
import com.fast.vpn.lightspeed.R

/** The grid's head: the native ad, the app-proxy entry and the row of recommended apps. */
class AppListHeadView(context: Context) : LinearLayout(context) {
    private var recommendClick: ((RecommendApp) -> Unit)? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_app_list_head, this, true)
    }

    fun setAppProxyClick(click: () -> Unit) {
        // Each call replaces the previous listener on the proxy button.
        findViewById<View>(R.id.btnProxy).setOnClickListener { click() }
    }

    fun setRecommendClick(click: (RecommendApp) -> Unit) {
        recommendClick = click
    }

    fun setRecommendApps(apps: List<RecommendApp>) {
        val row = findViewById<LinearLayout>(R.id.layoutRecommend)
        // Old cells are removed first, so repeated updates do not pile up.
        row.removeAllViews()
        // At most five cells; each has width 0 and weight 1, so they share the row equally, and
        // with three apps each takes a third.
        for (app in apps.take(5)) {
            val cell = LayoutInflater.from(context).inflate(R.layout.item_app, row, false)
            cell.findViewById<TextView>(R.id.textTitle).text = app.appName
            cell.findViewById<ImageView>(R.id.imageIcon).apply {
                // Entries with no icon, such as operation items, get the default drawable.
                if (app.icon != null) setImageDrawable(app.icon) else setImageResource(R.drawable.ic_app)
            }
            cell.setOnClickListener { recommendClick?.invoke(app) }
            row.addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /** Shows [ad] above the row; [fresh] tells a newly loaded ad from a cached one. */
    fun showNativeAd(ad: LoadedNativeAd?, fresh: Boolean) {
        findViewById<SkinNativeAdView>(R.id.nativeAdView).setupAd(ad)
    }
}
