/*
 * Screens get their layout from the constructor, a fixed order of init hooks, posting to the main
 * thread, and shared dialogs for a blocked region and for network errors. basicContext and
 * extraBundle are what the interface defaults use.
 */
package com.free.vpn.library.base

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import app.connection.servers.VpnRepository
import app.core.common.base.ext.ContextHelper
import app.core.common.base.ext.ExtrasHolder
import app.core.common.base.ext.Loggable
import app.core.common.base.util.BlockRunnable
import com.fast.vpn.lightspeed.R

/**
 * Base activity whose ContextHelper, ExtrasHolder and Loggable defaults run against this
 * instance; subclasses override initData, initModels and initViews, which run in that order once
 * the content view is set.
 */
abstract class BaseActivity(@LayoutRes contentLayoutId: Int) : FragmentActivity(contentLayoutId),
    ContextHelper, ExtrasHolder, Loggable {

    /** Bound to the main looper, so posted blocks run on the main thread. */
    val handler = Handler(Looper.getMainLooper())

    /**
     * super.onCreate sets the constructor's layout, so all three hooks can find views; data is
     * read before models and views are built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
        initModels()
        initViews()
    }

    open fun initData() {}

    open fun initModels() {}

    open fun initViews() {}

    /**
     * The block is wrapped in a BlockRunnable and queued on the main looper.
     */
    fun post(block: () -> Unit) {
        handler.post(BlockRunnable(block))
    }

    /**
     * delayMillis comes first, so the block can trail as a Kotlin lambda.
     */
    fun postDelayed(delayMillis: Long, block: () -> Unit) {
        handler.postDelayed(BlockRunnable(block), delayMillis)
    }

    override fun basicContext(): Context = this

    /**
     * Null when the intent carries no extras.
     */
    override fun extraBundle(): Bundle? = intent?.extras

    /**
     * GONE, not INVISIBLE, so a hidden view takes no space in the layout.
     */
    fun visibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    /** Sends the task behind the home screen instead of finishing this activity. */
    fun backToHome() {
        // Only the home screen is brought forward; this call neither finishes nor stops the
        // activity.
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Where the VPN may not be used (the region check of [VpnRepository]), shows the block dialog,
     * which closes the screen, and returns true.
     */
    fun showBlockDialogIfNeed(): Boolean {
        // Where the VPN is allowed, returns false at once and shows nothing.
        if (!VpnRepository.getInstance().isVpnBlocked(this)) {
            return false
        }
        // Not cancelable, so back or an outside tap cannot close it; only OK does, and it finishes
        // the activity.
        AlertDialog.Builder(this)
            .setMessage(R.string.vpn_blocked)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ -> finish() }
            .show()
        return true
    }

    /**
     * onDismiss hangs on the dismiss listener, so it runs however the dialog closes, by OK or by
     * back.
     */
    fun showNetworkErrorDialog(onDismiss: (() -> Unit)? = null) {
        AlertDialog.Builder(this)
            .setTitle(R.string.network_error)
            .setMessage(R.string.network_error_tip)
            .setPositiveButton(R.string.ok, null)
            .setOnDismissListener { onDismiss?.invoke() }
            .show()
    }
}
