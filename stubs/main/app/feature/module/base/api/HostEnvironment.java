/* Stand-in for the feature-module framework's host interface (outside SDK): the app supplies it. */
package app.feature.module.base.api;

import android.content.Context;

public interface HostEnvironment {
    Context getContext();

    ActivityProvider getCurrentActivity();
}
