/* Stand-in for the Play install-referrer details (Google's library). */
package app.referrer.install.api;

public final class ReferrerDetails {
    private final String referrer;

    public ReferrerDetails(String referrer) {
        this.referrer = referrer;
    }

    public String getReferrer() {
        return referrer;
    }
}
