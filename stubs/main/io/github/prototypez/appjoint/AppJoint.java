/* Stand-in for the AppJoint module joiner (not on Maven Central): services come from the feature framework's locator. */
package io.github.prototypez.appjoint;

import app.feature.module.base.core.ServiceLocator;

public final class AppJoint {
    private AppJoint() {
    }

    public static <T> T service(Class<T> type) {
        return ServiceLocator.get(type);
    }
}
