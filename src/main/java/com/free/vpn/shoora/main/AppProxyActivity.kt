/*
 * Shows every installed launcher app as a checkable row and treats the unchecked ones as the apps
 * kept out of the VPN. Each tap rewrites the stored no-proxy set, pushes the same list to
 * VpnManager and asks AppProxyModel to reload, so the home grid follows the change.
 */
package com.free.vpn.shoora.main

import android.content.Context
import android.content.Intent
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.net.api.VpnManager
import app.prefs.AppPref
import app.vpn.common.core.connect.analytics.Analytics
import com.fast.vpn.lightspeed.R
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.main.model.AppProxyModel

/** The installed apps; the ticked ones go through the VPN, the others are kept out of it. */
class AppProxyActivity : BaseActivity(R.layout.activity_list) {
    /**
     * Taken from AppProxyModel on first read and held from then on; if the model has not loaded
     * yet, this screen shows an empty list.
     */
    private val apps by lazy { AppProxyModel.get().installedApps }

    override fun initViews() {
        findViewById<TextView>(R.id.textTitle).setText(R.string.app_proxy)
        val list = findViewById<ListView>(R.id.listView)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, apps.map { it.appName })
        val bypassed = AppPref.noProxyAppSet
        // Row i matches apps[i] because the adapter was built from the same list in the same
        // order; a package absent from the bypass set starts checked.
        apps.forEachIndexed { i, app -> list.setItemChecked(i, app.packageName !in bypassed) }
        list.setOnItemClickListener { _, _, _, _ ->
            val kept = apps.filterIndexed { i, _ -> !list.isItemChecked(i) }.map { it.packageName }
            AppPref.noProxyAppSet = kept.toSet()
            VpnManager.setBypassApps(ArrayList(kept))
            // Reloading republishes the proxied list with the new bypass set applied.
            AppProxyModel.get().loadAppInfos()
        }
        Analytics.track("app_proxy", intent.getStringExtra(EXTRA_FROM))
    }

    companion object {
        private const val EXTRA_FROM = "from"

        fun start(context: Context, from: String) {
            context.startActivity(Intent(context, AppProxyActivity::class.java).putExtra(EXTRA_FROM, from))
        }
    }
}
