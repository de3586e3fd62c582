/* Stand-in for the ads SDK's load listener (outside SDK). */
package app.sdk.core.ads.mediation.config.cache;

public interface AdCacheListener {
    void onAdLoaded(boolean loaded);
}
