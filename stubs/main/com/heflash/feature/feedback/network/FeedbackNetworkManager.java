/*
 * Stand-in for the feedback SDK's network side (outside SDK). It keeps the feedback endpoints the
 * app configures at start-up and posts each feedback there as JSON.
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

    /** Sends one feedback; true when the service took it. Blocks, so call it off the main thread. */
    public boolean send(String type, String from, String content, String contact) {
        if (host == null) {
            return false;
        }
        try {
            org.json.JSONObject body = new org.json.JSONObject()
                    .put("type", type).put("from", from).put("content", content).put("contact", contact);
            java.net.HttpURLConnection connection =
                    (java.net.HttpURLConnection) new java.net.URL(app.net.endpoint.Endpoints.url(host + feedbackPath)).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (java.io.OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            boolean ok = connection.getResponseCode() / 100 == 2;
            connection.disconnect();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }
}
