/* Stand-in for the update SDK's dialog hook, which the app implements (outside SDK). */
package app.updater.core.dialog.ui.provider

import android.content.Context
import app.updater.core.dialog.model.UpdateInfo

interface UpdateDialogProvider {
    interface ClickCallback {
        fun onDownloadClick(context: Context)
        fun onUpgradeClick(context: Context): Boolean
    }

    fun setClickCallback(cb: ClickCallback)

    /** Shows the dialog on [host], an activity or a fragment; implementers give one of the two. */
    fun show(host: Any, info: UpdateInfo)
}
