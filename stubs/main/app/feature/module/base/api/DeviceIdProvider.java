/* Stand-in for the feature-module framework's device-id service (outside SDK). */
package app.feature.module.base.api;

public interface DeviceIdProvider {
    String getDid();

    String androidId();
}
