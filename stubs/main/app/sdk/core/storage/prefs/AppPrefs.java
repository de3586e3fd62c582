/* Stand-in for the ads SDK's preference groups (outside SDK): one preferences file per group and name. */
package app.sdk.core.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.feature.common.env.CommonEnv;

public final class AppPrefs {
    public static final AppPrefs INSTANCE = new AppPrefs();

    private AppPrefs() {
    }

    public SharedPreferences getPrefs(String group, String name) {
        return CommonEnv.getContext().getSharedPreferences(group + "_" + name, Context.MODE_PRIVATE);
    }
}
