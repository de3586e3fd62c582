/*
 * Adapts UpdateDialogProvider to UpdateDialog. show() builds the dialog from UpdateInfo and
 * attaches it, under the tag update_dialog, to the fragment manager of either a FragmentActivity
 * or a Fragment. Download and upgrade taps go to the click callback, which must be set through
 * setClickCallback first, and dismissal goes to the optional dismiss callback. Only the activity
 * path records analytics, labelled with pageName.
 */
package app.sdkinit

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.vpn.common.core.connect.analytics.AnalyticsTracker
import app.updater.core.dialog.model.UpdateInfo
import app.updater.core.dialog.ui.provider.UpdateDialogProvider
import app.common.ui.base.util.AppInstallUtil
import com.free.vpn.shoora.main.dialog.UpdateDialog

class DefaultUpdateDialogImpl: UpdateDialogProvider {

    /**
     * Because this is lateinit, a download or upgrade tap before setClickCallback throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var clickCb: UpdateDialogProvider.ClickCallback

    private var dismissCb: ((UpdateDialogProvider) -> Unit)? = null

    /**
     * Sent as the page label with the activity path's analytics events, and stays empty unless a
     * caller sets it.
     */
    var pageName: String = ""

    override fun setClickCallback(cb: UpdateDialogProvider.ClickCallback) {
        clickCb = cb
    }

    fun setDismissCallback(callback: ((UpdateDialogProvider) -> Unit)?) {
        dismissCb = callback
    }

    override fun show(host: Any, info: UpdateInfo) {
        if (host is FragmentActivity) {
            // Exactly one of the two buttons starts visible: upgrade when AppInstallUtil reports
            // the app installed, download otherwise.
            val isInstalled = AppInstallUtil.isInstalled(host)
            UpdateDialog()
                .setTitle(info.title)
                .setDescription(info.description)
                .setBanner(info.banner)
                .setUpgradeVisible(isInstalled)
                .setDownloadVisible(!isInstalled)
                .setDismissCallback {
                    // Passes this provider, not the dialog, to the dismiss callback, then records
                    // the dismissal as a cancel event.
                    dismissCb?.invoke(this)
                    AnalyticsTracker.trackEvent(
                        "updator_dialog_show",
                        "updator_dialog_confirm",
                        "cancel",
                        pageName
                    )
                }
                .setDownloadClickCallback {
                    AnalyticsTracker.trackEvent(
                        "updator_dialog_show",
                        "updator_dialog_confirm",
                        "download",
                        pageName
                    )
                    // The activity itself is the context handed to the updater.
                    clickCb.onDownloadClick(host)
                }
                .setUpgradeClickCallback {
                    // Tapping upgrade runs the updater's upgrade; when it answers true, the download
                    // button is revealed as well.
                    if (clickCb.onUpgradeClick(host)) {
                        it.setDownloadVisible(true, true)
                    }
                    AnalyticsTracker.trackEvent(
                        "updator_dialog_show",
                        "updator_dialog_confirm",
                        "upgrade",
                        pageName
                    )
                    // After the upgrade is handled, the lambda returns false to UpdateDialog.
                    false
                }
                .show(host.supportFragmentManager, "update_dialog")
            // Logged once per show, right after the dialog is submitted to the fragment manager.
            AnalyticsTracker.logEvent(pageName, "updator_dialog_show")
        } else if (host is Fragment) {
            // This path mirrors the activity one but records no analytics. It resolves the context
            // through requireContext(), which throws if the fragment is detached when a callback
            // runs.
            val isInstalled = AppInstallUtil.isInstalled(host.requireContext())
            UpdateDialog()
                .setTitle(info.title)
                .setDescription(info.description)
                .setBanner(info.banner)
                .setUpgradeVisible(isInstalled)
                .setDownloadVisible(!isInstalled)
                .setDismissCallback {
                    dismissCb?.invoke(this)
                }
                .setDownloadClickCallback {
                    clickCb.onDownloadClick(host.requireContext())
                }
                .setUpgradeClickCallback {
                    if (clickCb.onUpgradeClick(host.requireContext())) {
                        it.setDownloadVisible(true, true)
                    }
                    false
                }
                .show(host.childFragmentManager, "update_dialog")
        } else {
            // Any other host type throws IllegalStateException.
            error("DefaultUpdateDialogImpl not support this DialogHost")
        }
    }
}
