/*
 * Stand-in for the remote-config SDK (outside SDK). It fetches one JSON object of groups
 * ({"fun_app_base": {"splash_page_time": 1000}, ...}) from host+path on a background thread,
 * keeps the last answer in preferences for the next start, and fetches again once the fetch
 * interval has passed. Readers get null for anything the backend has not sent.
 */
package app.feature.module.remoteconfig.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class RemoteConfigManager {
    public static final RemoteConfigManager INSTANCE = new RemoteConfigManager();

    private volatile JSONObject values = new JSONObject();
    private volatile RemoteConfigOptions options;

    private RemoteConfigManager() {
    }

    public void init(RemoteConfigOptions options) {
        this.options = options;
        SharedPreferences prefs = prefs(options.context);
        try {
            values = new JSONObject(prefs.getString("values", "{}"));
        } catch (Exception e) {
            values = new JSONObject();
        }
        long age = System.currentTimeMillis() - prefs.getLong("fetch_time", 0L);
        if (age >= options.fetchIntervalSeconds * 1000L || values.length() == 0) {
            fetchAsync();
        }
    }

    /** Starts a fetch; the new values are visible as soon as it completes. */
    private void fetchAsync() {
        RemoteConfigOptions current = options;
        new Thread(() -> fetch(current), "remote-config").start();
    }

    private void fetch(RemoteConfigOptions current) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(app.net.endpoint.Endpoints.url(current.host + current.path)).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) {
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            JSONObject fetched = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            values = fetched;
            prefs(current.context).edit()
                    .putString("values", fetched.toString())
                    .putLong("fetch_time", System.currentTimeMillis())
                    .apply();
        } catch (Exception ignored) {
            // Offline or a bad answer: the cached values stay in force.
        }
    }

    /** The value of key in group function, as text, or null when the backend sent none. */
    public String getValue(String function, String key) {
        JSONObject group = values.optJSONObject(function);
        if (group == null || !group.has(key) || group.isNull(key)) {
            return null;
        }
        return group.opt(key).toString();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
    }
}
