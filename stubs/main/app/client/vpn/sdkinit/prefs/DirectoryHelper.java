/* Stand-in for the SDK's directory helper (outside SDK). */
package app.client.vpn.sdkinit.prefs;

import android.content.Context;

import java.io.File;

public final class DirectoryHelper {
    public static final DirectoryHelper INSTANCE = new DirectoryHelper();

    private DirectoryHelper() {
    }

    public File getLogDir(Context context) {
        File dir = new File(context.getFilesDir(), "log");
        dir.mkdirs();
        return dir;
    }
}
