/* Plain stand-in for the ads SDK's frequency capper (outside SDK); the app's own rules cap interstitials. */
package app.sdk.core.ads.fullscreen.engine.control.frequency;

public final class FrequencyCapper {
    private static volatile boolean debug;

    private FrequencyCapper() {
    }

    public static void setDebug(boolean value) {
        debug = value;
    }
}
