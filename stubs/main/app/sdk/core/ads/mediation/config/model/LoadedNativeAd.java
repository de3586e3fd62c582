/* Plain stand-in for a loaded native ad of the ads SDK (ad services are not rebuilt). */
package app.sdk.core.ads.mediation.config.model;

public final class LoadedNativeAd {
    public final String placementId;

    public LoadedNativeAd(String placementId) {
        this.placementId = placementId;
    }
}
