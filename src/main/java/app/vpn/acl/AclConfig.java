/*
 * Holds the default ACL mode string, set to bypass-lan during class initialization. It also builds
 * an ACL file path in the app's no-backup files directory, so for example id "main" maps to
 * main.acl there. The Companion forwards to the static getter, so both give the same value.
 */
package app.vpn.acl;

import kotlin.text.Regex;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.content.Context;

import java.io.File;

public final class AclConfig {
    
    public static final Companion Companion = new Companion(null);
    /**
     * Public and not final, so any assignment changes what both getters return.
     */
    public static String defaultMode;

    static {
        // Import line pattern; the compiled instance is not kept
        new Regex("^IMPORT_URL\\s*<(.+)>\\s*$");
        defaultMode = "bypass-lan";
    }

    public static final String getDefaultMode() {
        return defaultMode;
    }
    
    public static final class Companion {
    
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    
        public final String getDefaultMode() {
            return AclConfig.getDefaultMode();
        }
    
        public final File aclFile(String id, Context context) {
            return new File(context.getNoBackupFilesDir(), id + ".acl");
        }
    }
}
