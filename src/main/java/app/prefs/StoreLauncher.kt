/*
 * Opens a package's store listing from any context.
 */
package app.prefs

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens an app's store page: in the store app when there is one, else on the web. */
object StoreLauncher {
    @JvmStatic
    fun open(context: Context, packageName: String) {
        // NEW_TASK lets a context that is not an activity start the screen.
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(market)
        } catch (e: ActivityNotFoundException) {
            // No app handles market: links here, so the same listing opens as a web page instead.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
