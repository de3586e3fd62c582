/*
 * Stand-in for the feedback SDK's network side (outside SDK). It keeps the feedback endpoints the
 * app configures at start-up.
 */
package com.heflash.feature.feedback.network;

public final class FeedbackNetworkManager {
    public static final FeedbackNetworkManager INSTANCE = new FeedbackNetworkManager();

    private volatile String host;
    private volatile String feedbackPath;
    private volatile String uploadPath;
    private volatile String logDir;

    private FeedbackNetworkManager() {
    }

    public void init(String host, String feedbackPath, String uploadPath, String logDir) {
        this.host = host;
        this.feedbackPath = feedbackPath;
        this.uploadPath = uploadPath;
        this.logDir = logDir;
    }
}
