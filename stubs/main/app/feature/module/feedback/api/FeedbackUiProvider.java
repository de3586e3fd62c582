/* Stand-in for the feedback SDK's UI hook, which the app implements (outside SDK). */
package app.feature.module.feedback.api;

import android.graphics.drawable.Drawable;

public interface FeedbackUiProvider {
    void openFeedback(String from);

    void openFaq(String from);

    void openLink(String url, String title);

    String getFeedbackTag();

    String getTitle();

    String getSubtitle();

    Drawable getButtonBackground();
}
