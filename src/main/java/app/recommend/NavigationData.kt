/*
 * Plain holders for grid and operation entries; Item is open so RecommendApps.RecommendApp can
 * extend it.
 */
package app.recommend

import android.graphics.drawable.Drawable

/** The entries of the home app grid and of the operation lists in the remote config. */
class NavigationData {
    /** [type] 1 is an installed app, 2 an operation item described by [appInfo]. */
    open class Item(
        val type: Int,
        val packageName: String,
        val appName: String,
        val iconUrl: String,
        val order: Int,
        val icon: Drawable?,
        val appInfo: AppInfo?
    )

    /**
     * The links and package of an operation item; icon is a URL string, which RecommendApp copies
     * into Item.iconUrl.
     */
    class AppInfo(
        val icon: String,
        val name: String,
        val deepLink: String,
        val gpLink: String,
        val apkLink: String,
        val pkg: String
    )
}
