/* Stand-in for the Play install-referrer client's listener (Google's library). */
package app.referrer.install.api;

public interface ReferrerClientListener {
    void onInstallReferrerSetupFinished(int code);

    void onInstallReferrerServiceDisconnected();
}
