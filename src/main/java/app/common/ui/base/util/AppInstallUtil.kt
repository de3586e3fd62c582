/*
 * Answers package questions through the context's PackageManager: whether a package is present,
 * how to launch it, whether the store app is present, and whether APK installs may be requested.
 */
package app.common.ui.base.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/** Questions about installed apps, and launching them. */
object AppInstallUtil {
    /**
     * Only NameNotFoundException maps to false; any other exception from getPackageInfo reaches
     * the caller.
     */
    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Does nothing when the package has no launch intent; FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity context, such as the application, start the app.
     */
    @JvmStatic
    fun launchApp(context: Context, packageName: String) {
        context.packageManager.getLaunchIntentForPackage(packageName)?.let {
            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * isInstalled returns exactly this result, which is whether the com.android.vending package is
     * on the device.
     */
    @JvmStatic
    fun isGooglePlayInstalled(context: Context): Boolean = isAppInstalled(context, "com.android.vending")

    /** Whether this app came from the store, so an update goes through the store page. */
    @JvmStatic
    fun isInstalled(context: Context): Boolean = isGooglePlayInstalled(context)

    /** Whether this app may install a downloaded APK. */
    @JvmStatic
    fun canInstallApk(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
}
