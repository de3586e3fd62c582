/*
 * Shows an UpdateDialog for an UpdateInfo in a FragmentActivity or a Fragment, offering upgrade or
 * download depending on whether APK install is allowed. Clicks go to the ClickCallback, which
 * setClickCallback must set before any button is clicked, and dismissals go to dismissCallback;
 * any other host throws IllegalStateException.
 */
package app.update.dialog

import app.updater.core.dialog.model.UpdateInfo
import app.updater.core.dialog.ui.provider.UpdateDialogProvider
import app.common.ui.base.util.AppInstallUtil
import com.free.vpn.shoora.main.dialog.UpdateDialog

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class DefaultUpdateDialogImpl : UpdateDialogProvider {
    /**
     * This is lateinit, so a click before setClickCallback throws.
     */
    private lateinit var clickCb: UpdateDialogProvider.ClickCallback
    /**
     * Receives this provider on dismiss; when null, the dismissal is ignored.
     */
    var dismissCallback: Function1<UpdateDialogProvider?, Unit>? = null

    override fun setClickCallback(cb: UpdateDialogProvider.ClickCallback) {
        clickCb = cb
    }

    override fun show(host: Any, info: UpdateInfo) {
        if (host is FragmentActivity) {
            // Exactly one of upgrade or download is visible: upgrade when installing is allowed.
            val canInstall = AppInstallUtil.canInstallApk(host)
            UpdateDialog().setTitle(info.title())
                .setDescription(info.description())
                .setBanner(info.banner())
                .setUpgradeVisible(canInstall)
                .setDownloadVisible(!canInstall)
                .setDismissCallback {
                    // Inside this lambda, this refers to the provider, not the dialog.
                    dismissCallback?.invoke(this)
                }
                .setDownloadClickCallback {
                    clickCb.onDownloadClick(host)
                }
                .setUpgradeClickCallback { dialog ->
                    if (clickCb.onUpgradeClick(host)) {
                        dialog.setDownloadVisible(true, true)
                    }
                    false
                }
                .show(host.getSupportFragmentManager(), "update_dialog")
        } else if (host is Fragment) {
            // Mirrors the activity branch, using the fragment's context, read at each click
            // through requireContext, and its child fragment manager.
            val canInstall = AppInstallUtil.canInstallApk(host.requireContext())
            UpdateDialog().setTitle(info.title())
                .setDescription(info.description())
                .setBanner(info.banner())
                .setUpgradeVisible(canInstall)
                .setDownloadVisible(!canInstall)
                .setDismissCallback {
                    dismissCallback?.invoke(this)
                }
                .setDownloadClickCallback {
                    clickCb.onDownloadClick(host.requireContext())
                }
                .setUpgradeClickCallback { dialog ->
                    if (clickCb.onUpgradeClick(host.requireContext())) {
                        dialog.setDownloadVisible(true, true)
                    }
                    false
                }
                .show(host.getChildFragmentManager(), "update_dialog")
        } else {
            throw IllegalStateException("DefaultUpdateDialogImpl not support this DialogHost")
        }
    }
}
