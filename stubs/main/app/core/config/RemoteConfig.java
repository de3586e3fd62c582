/*
 * Stand-in for the remote-config SDK's per-placement config (outside SDK): the JSON object the
 * backend serves under a config id and placement (group configId, key placementId), read with
 * defaults.
 */
package app.core.config;

import org.json.JSONObject;

public final class RemoteConfig {
    private final JSONObject values;

    public RemoteConfig(String configId, String json) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(json == null ? "{}" : json);
        } catch (Exception e) {
            parsed = new JSONObject();
        }
        values = parsed;
    }

    public String getString(String key, String defaultValue) {
        return values.optString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return values.optInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return values.optLong(key, defaultValue);
    }

    public double getDouble(String key, double defaultValue) {
        return values.optDouble(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return values.optBoolean(key, defaultValue);
    }
}
