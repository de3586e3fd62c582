/* Stand-in for the download library's APK installer (outside library): hands the file to the system installer. */
package app.common.core.download.install.apk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class ApkInstaller {
    private ApkInstaller() {
    }

    public static void install(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(Uri.fromFile(new File(path)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
