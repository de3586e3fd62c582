/* Stand-in for the feature-module framework's activity handle (outside SDK). */
package app.feature.module.base.api;

import android.app.Activity;

public interface ActivityProvider {
    Activity getActivity();
}
