/*
 * Shows one server as flag, title and premium mark in a layout it inflates into itself. Each
 * setter looks up its child by id on every call, so the inflation in init must come first.
 */
package com.free.vpn.shoora.main.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fast.vpn.lightspeed.R

/** The current server on the main screen: flag, country and premium mark; tapping it opens the list. */
class ServerSelectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_server_select, this, true)
    }

    fun setServer(nation: String, flag: String, premium: Boolean) {
        findViewById<TextView>(R.id.textFlag).text = flag
        // An empty nation name shows the auto-server label instead of a blank title.
        findViewById<TextView>(R.id.textTitle).text = nation.ifEmpty { context.getString(R.string.auto_server) }
        setPremium(premium)
    }

    fun setPremium(premium: Boolean) {
        findViewById<View>(R.id.textPremium).visibility = if (premium) View.VISIBLE else View.GONE
    }

    /** Follows the open animation: 0 is the unconnected look, 1 the connected one. */
    fun setProgress(progress: Float) {
        // The fade is linear: progress 0 keeps alpha at 1, progress 0.5 gives 0.85 and progress 1
        // gives 0.7.
        alpha = 1f - 0.3f * progress
    }
}
