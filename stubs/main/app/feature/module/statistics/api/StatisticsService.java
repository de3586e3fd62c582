/*
 * Stand-in for the statistics SDK (outside SDK, not served by any registry). While started it
 * appends each event as a JSON line to <files>/statistics/events.log and, with upload on, posts
 * it to the configured host and path.
 */
package app.feature.module.statistics.api;

import android.content.Context;

import app.feature.common.env.CommonEnv;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatisticsService {
    private final ExecutorService uploader = Executors.newSingleThreadExecutor();
    private volatile StatisticsConfig config;

    public void start(StatisticsConfig config) {
        this.config = config;
    }

    public void stop() {
        config = null;
    }

    public static File eventLog(Context context) {
        return new File(new File(context.getFilesDir(), "statistics"), "events.log");
    }

    /** Records one event; events sent while the service is stopped are dropped. */
    public synchronized void record(String event, Map<String, String> params) {
        StatisticsConfig current = config;
        Context context = CommonEnv.getContext();
        if (current == null || context == null) {
            return;
        }
        JSONObject line = new JSONObject();
        try {
            line.put("event", event);
            line.put("time", System.currentTimeMillis());
            line.put("params", new JSONObject(params));
        } catch (Exception e) {
            return;
        }
        File file = eventLog(context);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
        } catch (IOException ignored) {
            // A full or missing disk loses the event, as the real SDK's cache would.
        }
        if (current.uploadEnabled && current.host != null) {
            uploader.execute(() -> upload(current.host + current.path, line.toString()));
        }
    }

    private static void upload(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(app.net.endpoint.Endpoints.url(url)).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException ignored) {
            // Unreachable host: the event stays in the local log only.
        }
    }
}
