/*
 * Feedback UI provider that opens FeedBackActivity in feedback or FAQ mode from the app's top
 * activity. It also returns the fixed title, subtitle and tag text and the button background
 * drawable for the feedback screen.
 */
package app.sdkinit;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import app.feature.module.feedback.api.FeedbackUiProvider;

import com.fast.vpn.lightspeed.R;
import com.free.vpn.shoora.VpnApplication;
import com.free.vpn.shoora.main.FeedBackActivity;

public final class FeedbackLauncher implements FeedbackUiProvider {

    @Override
    public void openFeedback(String from) {
        // The top activity is used as the launch context; when there is none, the request is
        // silently dropped.
        Activity activity = VpnApplication.Companion.getApplication().getTopActivity();
        if (activity != null) {
            // The third argument selects the mode: "feedback" here, "faq" in openFaq.
            FeedBackActivity.Companion.start(activity, from, "feedback");
        }
    }

    @Override
    public void openFaq(String from) {
        Activity activity = VpnApplication.Companion.getApplication().getTopActivity();
        if (activity != null) {
            FeedBackActivity.Companion.start(activity, from, "faq");
        }
    }

    @Override
    public void openLink(String url, String title) {
    }

    @Override
    public String getFeedbackTag() {
        return "xxx";
    }

    @Override
    public String getTitle() {
        return "Send Feedback to Sample VPN ";
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public Drawable getButtonBackground() {
        return VpnApplication.Companion.getApplication().getResources().getDrawable(R.drawable.bg_btn);
    }
}
