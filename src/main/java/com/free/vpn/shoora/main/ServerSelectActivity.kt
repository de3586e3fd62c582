/*
 * Lists the servers that ConnectModel publishes, group by group, each group led by a header row.
 * The rows list mirrors the adapter's labels index by index, with null for headers, so a tap maps
 * straight to its Server. Choosing a normal server connects and closes the screen; a premium one
 * goes through the premium-use checks in choose.
 */
package com.free.vpn.shoora.main

import android.content.Intent
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Observer
import app.connect.dialog.PremiumConnectDialog
import app.connect.dialog.PremiumUseDialog
import app.net.api.server.Server
import app.vpn.common.core.connect.recommend.PremiumUse
import app.vpn.common.core.connect.recommend.ServerFlag
import com.fast.vpn.lightspeed.R
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.main.model.ConnectModel
import com.free.vpn.shoora.main.turnable.TurntableActivity

/** The server list, normal servers then premium ones; a choice connects to it. */
class ServerSelectActivity : BaseActivity(R.layout.activity_list) {
    private val connectModel = ConnectModel.getInstance()
    /**
     * Same length and order as the labels given to the adapter; a null entry marks a group header.
     */
    private val rows = ArrayList<Server?>()

    override fun initModels() {
        connectModel.serverData.observe(this, Observer { groups ->
            rows.clear()
            val labels = ArrayList<String>()
            for (group in groups) {
                rows.add(null)
                labels.add(getString(if (group.premium) R.string.premium else R.string.servers))
                for (server in group.servers) {
                    rows.add(server)
                    // Each label is the flag text, then the nation, then the city after a middle
                    // dot.
                    labels.add("${ServerFlag.of(server)} ${server.nation} · ${server.cityName}")
                }
            }
            findViewById<ListView>(R.id.listView).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        })
    }

    override fun initViews() {
        findViewById<TextView>(R.id.textTitle).setText(R.string.servers)
        findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, position, _ ->
            rows.getOrNull(position)?.let { choose(it) }
        }
        // Only requests a load; the list fills when serverData emits.
        connectModel.loadServers()
    }

    /** A premium server spends a premium use; with none left the premium dialog offers the wheel. */
    private fun choose(server: Server) {
        if (!server.isPremium()) {
            connectModel.connectServer(server)
            finish()
        } else if (PremiumUse.canUse()) {
            // A premium use is marked only after the user agrees and connectServer has run;
            // declining leaves the count and the screen unchanged.
            PremiumUseDialog(this) { use ->
                if (use) {
                    connectModel.connectServer(server)
                    PremiumUse.markUsed()
                    finish()
                }
            }.show()
        } else {
            // With no premium uses left, choosing the wheel opens TurntableActivity, otherwise the
            // model is asked for autoConnect(false). Either way this screen closes, and the second
            // callback does nothing.
            PremiumConnectDialog(this, { turntable ->
                if (turntable) startActivity(Intent(this, TurntableActivity::class.java)) else connectModel.autoConnect(false)
                finish()
            }, {}).show()
        }
    }
}
