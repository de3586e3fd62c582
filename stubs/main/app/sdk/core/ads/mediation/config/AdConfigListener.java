/* Stand-in for the ads SDK's configuration listener (outside SDK). */
package app.sdk.core.ads.mediation.config;

public interface AdConfigListener {
    void onConfigLoaded(AdConfig config);
}
