/*
 * Stand-in for the update SDK (outside SDK). The newest version and its text come from the remote
 * config the backend serves (group fun_update: version_code, title, description, banner). A
 * check shows the app's dialog when that version is newer than the installed one; download and
 * upgrade open the app's store page.
 */
package app.update.sdk.check.core

import android.content.Context
import app.feature.common.env.CommonEnv
import app.feature.module.remoteconfig.core.RemoteConfigManager
import app.prefs.StoreLauncher
import app.updater.core.dialog.model.UpdateInfo
import app.updater.core.dialog.ui.provider.UpdateDialogProvider

object UpdateSdk {
    private fun value(key: String) = RemoteConfigManager.INSTANCE.getValue("fun_update", key)

    @Suppress("DEPRECATION")
    fun needUpdate(context: Context): Boolean {
        val latest = value("version_code")?.toLongOrNull() ?: return false
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
        return latest > installed
    }

    fun getUpdater(): Updater = Updater

    object Updater {
        private var dialog: UpdateDialogProvider? = null

        fun setDialog(provider: UpdateDialogProvider) {
            dialog = provider
            provider.setClickCallback(object : UpdateDialogProvider.ClickCallback {
                override fun onDownloadClick(context: Context) = StoreLauncher.open(context, context.packageName)
                override fun onUpgradeClick(context: Context): Boolean {
                    StoreLauncher.open(context, context.packageName)
                    return false
                }
            })
        }

        fun getChecker(): Checker = Checker

        object Checker {
            /** Shows the dialog on the app's top screen when an update is there. */
            fun check() {
                val context = CommonEnv.getContext() ?: return
                val host = com.free.vpn.shoora.VpnApplication.getInstance().getTopActivity() ?: return
                if (!needUpdate(context)) return
                val info = UpdateInfo(value("title").orEmpty(), value("description").orEmpty(), value("banner").orEmpty())
                dialog?.show(host, info)
            }
        }
    }
}
