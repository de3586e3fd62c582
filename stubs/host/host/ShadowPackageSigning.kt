/*
 * Host stand-in (Robolectric shadow of android.app.ApplicationPackageManager): an installed app
 * always has its signing certificate in its package info on Android; Robolectric's parsed package
 * has none. This gives the app's own package one host certificate, so GET_SIGNATURES answers as
 * on a device.
 */
package host

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Any package lacking signatures gets one built from its name's bytes, not the certificate it was
 * signed with as on Android.
 */
@Implements(className = "android.app.ApplicationPackageManager")
class ShadowPackageSigning : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageInfo(packageName: String, flags: Int): PackageInfo? = signed(super.getPackageInfo(packageName, flags), flags.toLong())

    @Implementation
    override fun getPackageInfo(packageName: String, flags: Any): PackageInfo? =
        signed(super.getPackageInfo(packageName, flags), (flags as PackageManager.PackageInfoFlags).value)

    private fun signed(info: PackageInfo?, flags: Long): PackageInfo? {
        if (info != null && flags and PackageManager.GET_SIGNATURES.toLong() != 0L && info.signatures == null) {
            info.signatures = arrayOf(Signature("3082" + info.packageName.toByteArray().joinToString("") { "%02x".format(it) }))
        }
        return info
    }
}
