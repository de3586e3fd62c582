/*
 * A DialogFragment whose content comes from chained setters called before it is shown.
 * onCreateDialog reads those fields once to fill in the texts and the button states. The upgrade
 * and download buttons call their callbacks, and the dismiss callback runs on every close.
 */
package com.free.vpn.shoora.main.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.fast.vpn.lightspeed.R

/** The update dialog: title, description, and the upgrade or download button the updater offers. */
class UpdateDialog : DialogFragment() {
    /**
     * Setters must run before the dialog is created; later changes do not reach the views, except
     * the download button through setDownloadVisible with refresh.
     */
    private var title = ""
    private var description = ""
    private var banner = ""
    private var upgradeVisible = true
    private var downloadVisible = false
    private var dismissCallback: (() -> Unit)? = null
    private var downloadClick: (() -> Unit)? = null
    private var upgradeClick: ((UpdateDialog) -> Boolean)? = null
    /**
     * Kept from onCreateDialog so that setDownloadVisible can change the button after the dialog
     * is shown; null until then.
     */
    private var downloadButton: Button? = null

    fun setTitle(title: String) = apply { this.title = title }
    fun setDescription(description: String) = apply { this.description = description }
    fun setBanner(banner: String) = apply { this.banner = banner }
    fun setUpgradeVisible(visible: Boolean) = apply { upgradeVisible = visible }
    fun setDismissCallback(callback: () -> Unit) = apply { dismissCallback = callback }
    fun setDownloadClickCallback(callback: () -> Unit) = apply { downloadClick = callback }
    /** The callback returns true when the dialog should close. */
    fun setUpgradeClickCallback(callback: (UpdateDialog) -> Boolean) = apply { upgradeClick = callback }

    fun setDownloadVisible(visible: Boolean, refresh: Boolean = false) = apply {
        downloadVisible = visible
        // Before the dialog exists downloadButton is null and refresh has no effect; the stored
        // flag then applies when the dialog is created.
        if (refresh) downloadButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val content = layoutInflater.inflate(R.layout.dialog_update, null)
        content.findViewById<TextView>(R.id.textTitle).text = title
        content.findViewById<TextView>(R.id.textDetail).text = description
        content.findViewById<Button>(R.id.btnOk).apply {
            visibility = if (upgradeVisible) View.VISIBLE else View.GONE
            // The dialog stays open unless the callback returns true; with no callback set, this
            // button never closes it.
            setOnClickListener { if (upgradeClick?.invoke(this@UpdateDialog) == true) dismiss() }
        }
        downloadButton = content.findViewById<Button>(R.id.btnRight).apply {
            visibility = if (downloadVisible) View.VISIBLE else View.GONE
            setOnClickListener {
                downloadClick?.invoke()
                // The download button always closes the dialog after its callback.
                dismiss()
            }
        }
        return Dialog(context, R.style.VpnDialog).apply { setContentView(content) }
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the base dismiss on every kind of close, both buttons and back included.
        dismissCallback?.invoke()
    }
}
