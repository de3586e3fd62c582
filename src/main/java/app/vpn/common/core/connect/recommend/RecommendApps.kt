/*
 * Builds grid entries on NavigationData.Item and opens apps by package. A RecommendApp always has
 * order 0 and takes its iconUrl from appInfo's icon, or an empty string without appInfo.
 */
package app.vpn.common.core.connect.recommend

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import app.recommend.NavigationData

/** Apps shown in the home grid: installed apps (type 1) and operation items (type 2). */
object RecommendApps {
    /** A grid entry, as the home screen builds it. */
    class RecommendApp(type: Int, packageName: String, appName: String, icon: Drawable?, appInfo: NavigationData.AppInfo? = null) :
        NavigationData.Item(type, packageName, appName, appInfo?.icon.orEmpty(), 0, icon, appInfo)

    /** Opens [packageName]'s launcher screen; false when it has none. */
    fun launch(context: Context, packageName: String): Boolean {
        /**
         * Null when the package is not installed or has no launcher activity.
         */
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        /**
         * NEW_TASK because the context may not be an activity.
         */
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
