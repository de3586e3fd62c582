/*
 * Persists connection settings in the shared preferences reached through DeviceInfo: the server
 * list, the chosen server and proxy, per-key ping results, notification flags, the install
 * referrer, a UUID and app lists. Objects are stored as JSON strings through MemoryDataProvider's
 * Gson and parsed back the same way, and the object getters return null when their key was never
 * written. Two kinds of value carry a freshness time: the server list gets a UTC timestamp beside
 * it, and each ping value gets a companion key ending in LastPingTime, which is checked on read.
 */
package app.connection.servers;

import android.content.SharedPreferences;

import app.memory.data.DeviceInfo;
import app.tunnel.util.DebugLog;

import com.google.gson.reflect.TypeToken;
import com.miderex.core.model.Proxy;
import com.miderex.sdk.connection.model.AllServers2;
import com.miderex.sdk.connection.model.CityWithOneServerVo;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public final class SettingsStore {
    /**
     * Ten minutes (600000 ms); getPingValue reports any stored ping older than this as expired.
     */
    public static final int cacheTimeoutMs;
    public static final SettingsStore INSTANCE;

    static {
        // The single shared instance is built when the class loads; the class holds no state of
        // its own, so every call reads or writes the preferences directly.
        SettingsStore settingsStore = new SettingsStore();
        INSTANCE = settingsStore;
        cacheTimeoutMs = 10 * 60 * 1000;
    }


    /**
     * Returns null when nothing was ever saved; otherwise it parses the JSON written by
     * setAllServers2 without checking its age, which isAllServersStale does separately.
     */
    public final AllServers2 getAllServers2() {
        String sVal = DeviceInfo.getInstance().getPreferences().getString("allServers2", null);
        if (sVal != null) {
            return (AllServers2) MemoryDataProvider.INSTANCE.getGson().fromJson(sVal, new TypeToken<AllServers2>() {
            }.getType());
        }
        return null;
    }

    /**
     * Defaults to -1 when setAssetUpdateTime was never called.
     */
    public final long getAssetUpdateTime() {
        return DeviceInfo.getInstance().getPreferences().getLong("AssetUpdateTime", -1L);
    }

    public final String getUuid() {
        String sVal = DeviceInfo.getInstance().getPreferences().getString("uuid", null);
        return sVal != null ? sVal : null;
    }

    public final CityWithOneServerVo getUserSelectServer() {
        String sVal = DeviceInfo.getInstance().getPreferences().getString("UserSelectServer2", null);
        if (sVal != null) {
            return (CityWithOneServerVo) MemoryDataProvider.INSTANCE.getGson().fromJson(sVal, new TypeToken<CityWithOneServerVo>() {
            }.getType());
        }
        return null;
    }

    public final String getInstallReferrer() {
        return DeviceInfo.getInstance().getPreferences().getString("installReferrer", null);
    }

    /**
     * When LastMccList is absent, the null string goes to Gson, which yields null, so callers must
     * handle a null map.
     */
    public final HashMap<String, List<Integer>> getLastMccList() {
        return (HashMap) MemoryDataProvider.INSTANCE.getGson().fromJson(DeviceInfo.getInstance().getPreferences().getString("LastMccList", null), new TypeToken<HashMap<String, List<? extends Integer>>>() {
        }.getType());
    }

    /**
     * Returns null in the same way when the key is absent; setLastNotUsingProxyApps stores
     * whatever list it gets, including an empty one.
     */
    public final List<String> getLastNotUsingProxyApps() {
        return (List) MemoryDataProvider.INSTANCE.getGson().fromJson(DeviceInfo.getInstance().getPreferences().getString("LastNotUsingProxyApps", null), new TypeToken<List<? extends String>>() {
        }.getType());
    }

    /**
     * True when no timestamp was ever saved (default 0) or the one from setAllServers2 is over 30
     * minutes (1800000 ms) old. For example, a list saved at 1000000 and checked at 2900000 gives
     * 2800000 < 2900000, so it is stale; this window is separate from cacheTimeoutMs.
     */
    public final boolean isAllServersStale() {
        Calendar calendarVal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date dateVal = calendarVal.getTime();
        long timeStampUtc = dateVal.getTime();
        long updateTime = DeviceInfo.getInstance().getPreferences().getLong("cacheAllServersUpdateTime2", 0L);
        return updateTime == 0 || updateTime + 1800000 < timeStampUtc;
    }

    public final boolean isDaemonNotification() {
        return DeviceInfo.getInstance().getPreferences().getBoolean("daemonNotification", true);
    }

    /**
     * The stored int is inverted: 0, which is also the default, means enabled, 1 means disabled,
     * and any other value also reads as enabled.
     */
    public final boolean isNotificationEnabled() {
        int enableNotification = DeviceInfo.getInstance().getPreferences().getInt("enableNotification", 0);
        return enableNotification == 0 || enableNotification != 1;
    }

    public final void setNotificationEnabled(boolean enable) {
        DeviceInfo.getInstance().getPreferences().edit().putInt("enableNotification", enable ? 0 : 1).apply();
    }

    public final void setUuid(String uuid) {
        DeviceInfo.getInstance().getPreferences().edit().putString("uuid", uuid).apply();
    }

    public final void setInstallReferrer(String referrer) {
        DeviceInfo.getInstance().getPreferences().edit().putString("installReferrer", referrer).apply();
    }

    /**
     * The ping's age comes from the companion key written by setPingValue. For example, a ping
     * stored at 0 and read at 700000 exceeds 600000, so the method returns -100 instead of the
     * value.
     */
    public final int getPingValue(String key) {
        int ping = DeviceInfo.getInstance().getPreferences().getInt(key, -1);
        long updateTime = DeviceInfo.getInstance().getPreferences().getLong(key + "LastPingTime", -1L);
        // -100 marks a ping that was never stored or has expired
        return (updateTime == -1 || System.currentTimeMillis() - updateTime > cacheTimeoutMs) ? -100 : ping;
    }

    /**
     * The JSON and its timestamp are committed by two separate apply calls; the timestamp is epoch
     * milliseconds, which isAllServersStale compares against the current time.
     */
    public final void setAllServers2(AllServers2 allServers2) {
        DeviceInfo.getInstance().getPreferences().edit().putString("allServers2", MemoryDataProvider.INSTANCE.getGson().toJson(allServers2)).apply();
        SharedPreferences.Editor editor = DeviceInfo.getInstance().getPreferences().edit();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date time = calendar.getTime();
        editor.putLong("cacheAllServersUpdateTime2", time.getTime()).apply();
    }

    public final void setAssetUpdateTime(long assetUpdateTime) {
        DeviceInfo.getInstance().getPreferences().edit().putLong("AssetUpdateTime", assetUpdateTime).apply();
    }

    public final void setDaemonNotification(boolean enable) {
        DeviceInfo.getInstance().getPreferences().edit().putBoolean("daemonNotification", enable).apply();
    }

    /**
     * A null or empty map returns early, so the previously stored list stays in place.
     */
    public final void setLastMccList(HashMap<String, List<Integer>> hashMap) {
        boolean empty = hashMap == null || hashMap.isEmpty();
        if (empty) {
            return;
        }
        String json = MemoryDataProvider.INSTANCE.getGson().toJson(hashMap, new TypeToken<HashMap<String, List<? extends Integer>>>() {
        }.getType());
        DebugLog.logMessage("LastMccList", () -> "last mcc list is = " + hashMap);
        DeviceInfo.getInstance().getPreferences().edit().putString("LastMccList", json).apply();
    }

    public final void setLastNotUsingProxyApps(List<String> apps) {
        String lastNotUsingProxyApps = MemoryDataProvider.INSTANCE.getGson().toJson(apps, new TypeToken<List<? extends String>>() {
        }.getType());
        DeviceInfo.getInstance().getPreferences().edit().putString("LastNotUsingProxyApps", lastNotUsingProxyApps).apply();
    }

    public final void setUserSelectProxy(Proxy proxy) {
        DeviceInfo.getInstance().getPreferences().edit().putString("UserSelectProxy", MemoryDataProvider.INSTANCE.getGson().toJson(proxy)).apply();
    }

    public final void setUserSelectServer(CityWithOneServerVo server) {
        DeviceInfo.getInstance().getPreferences().edit().putString("UserSelectServer2", MemoryDataProvider.INSTANCE.getGson().toJson(server)).apply();
    }

    /**
     * Writes the value and then its timestamp under key plus LastPingTime; getPingValue needs both
     * keys to report the value rather than -100.
     */
    public final void setPingValue(String key, int value) {
        DeviceInfo.getInstance().getPreferences().edit().putInt(key, value).apply();
        DeviceInfo.getInstance().getPreferences().edit().putLong(key + "LastPingTime", System.currentTimeMillis()).apply();
    }
}
