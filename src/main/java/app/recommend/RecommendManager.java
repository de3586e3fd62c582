package app.recommend;

import app.common.ui.base.util.AppInstallUtil;
import app.common.ui.base.util.ToastUtil;
import app.vpn.core.main.navigation.analytics.Analytics;

import aNAh.aNAE.aNAg_2;
import aNAh.aNA_.aNAc.aNA_;
import aNAh.aNA_.aNAc.aNAj_2;
import aNAh.aNA_.aNAc.aNAu;
import aNAh.aNAd_2;
import aNAh.aNAi_2;
import aNAh.aNAo_2;
import aNAh.aNAu.aNAm_2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.free.vpn.shoora.VpnDownloaderImpl;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class RecommendManager {
    public static final aNAd_2 downloadingListLazy;
    public static final aNAd_2 jsonParserLazy;
    public static final RecommendManager instance;
    public static final aNAg_2[] $$delegatedProperties;
    public static final List access$getDownloadingList$p(RecommendManager recommendManager2) {
        return recommendManager2.getDownloadingList();
    }
    public final JsonElement parseJson(String jsonStr) {
        aNAj_2.aNAa(jsonStr, "jsonStr");
        JsonElement jsonElement = null;
        try {
            jsonElement = this.getJsonParser().parse(jsonStr);
        } catch (JsonSyntaxException e) {
        }
        return jsonElement;
    }
    public final List<NavigationData.Item> parseAppList(String jsonStr) {
        aNAj_2.aNAa(jsonStr, "jsonStr");
        List<NavigationData.Item> list = aNAh.aNAu.aNAu.aNAa((Collection) aNAm_2.aNA());
        JsonArray jsonArray = this.parseJsonArray(jsonStr);
        if (jsonArray != null) {
            Iterator iterator2 = jsonArray.iterator();
            while (iterator2.hasNext()) {
                JsonElement element = (JsonElement) iterator2.next();
                aNAj_2.aNA(element, "element");
                if (element.isJsonObject()) {
                    JsonObject jsonObject = element.getAsJsonObject();
                    aNAj_2.aNA(jsonObject, "jsonObj");
                    String icon = RecommendManager.instance.getJsonString(jsonObject, "icon");
                    String name = RecommendManager.instance.getJsonString(jsonObject, "name");
                    String deepLink = RecommendManager.instance.getJsonString(jsonObject, "deeplink");
                    String gpLink = RecommendManager.instance.getJsonString(jsonObject, "gp_link");
                    String apkLink = RecommendManager.instance.getJsonString(jsonObject, "apk_link");
                    String pkg = RecommendManager.instance.getJsonString(jsonObject, "pkg");
                    NavigationData.AppInfo appInfo = new NavigationData.AppInfo(icon, name, deepLink, gpLink, apkLink, pkg);
                    NavigationData.Item item = new NavigationData.Item(2, "", "", "", 0, null, appInfo);
                    list.add(item);
                }
            }
        }
        return list;
    }
    public final JsonArray parseJsonArray(String jsonStr) {
        JsonElement json = this.parseJson(jsonStr);
        return (json == null || !json.isJsonArray()) ? null : json.getAsJsonArray();
    }
    public final String getJsonString(JsonObject jsonObject, String key) {
        String string;
        aNAj_2.aNAa(jsonObject, "jsonObject");
        String string2 = key;
        aNAj_2.aNAa(string2, "key");
        if (jsonObject.has(key)) {
            JsonElement jsonElement = jsonObject.get(key);
            aNAj_2.aNA(jsonElement, "jsonObject.get(key)");
            String asString = jsonElement.getAsString();
            aNAj_2.aNA(asString, "jsonObject.get(key).asString");
            string = asString;
        } else {
            string = "";
        }
        return string;
    }
    public final void onRecommendClick(Context context, NavigationData.Item recommendApp, String from) {
        String type;
        aNAj_2.aNAa(context, "context");
        aNAj_2.aNAa(recommendApp, "info");
        String string = from;
        aNAj_2.aNAa(string, "from");
        if (recommendApp.getType() == 2 && recommendApp.getAppInfo() != null) {
            NavigationData.AppInfo appInfo = recommendApp.getAppInfo();
            CharSequence pkg = appInfo.getPkg();
            boolean isNullOrEmpty = pkg == null || pkg.length() == 0;
            String string2 = "apk_dl";
            if (!isNullOrEmpty && AppInstallUtil.isAppInstalled(context, appInfo.getPkg())) {
                // Installed app: try its deep link first, then launch it directly
                CharSequence deepLink = appInfo.getDeepLink();
                boolean isNullOrEmpty2 = deepLink == null || deepLink.length() == 0;
                if (!isNullOrEmpty2 && openUrl(context, appInfo.getPkg(), appInfo.getDeepLink())) {
                    type = "deeplink";
                } else if (AppInstallUtil.isAppInstalled(context, appInfo.getPkg())) {
                    AppInstallUtil.launchApp(context, appInfo.getPkg());
                    type = "activate";
                } else {
                    startDownload(appInfo, context);
                    type = string2;
                }
            } else {
                // Not installed: prefer Google Play, fall back to the APK download
                CharSequence gpLink = appInfo.getGpLink();
                boolean isNullOrEmpty3 = gpLink == null || gpLink.length() == 0;
                if (!isNullOrEmpty3 && AppInstallUtil.isGooglePlayInstalled(context)) {
                    openUrl(context, "com.android.vending", appInfo.getGpLink());
                    type = "gp";
                } else {
                    startDownload(appInfo, context);
                    type = string2;
                }
            }
            Analytics analytics = Analytics.instance;
            aNAi_2[] pairs = new aNAi_2[4];
            pairs[0] = aNAo_2.aNA("area", from);
            CharSequence charSequence = appInfo.getPkg();
            boolean z;
            if (charSequence == null || charSequence.length() == 0) {
                z = true;
            } else {
                z = false;
            }
            pairs[1] = aNAo_2.aNA("pkg_name", z ? "" : appInfo.getPkg());
            pairs[2] = aNAo_2.aNA("app_name", appInfo.getName());
            pairs[3] = aNAo_2.aNA("type", type);
            analytics.logEvent("navigation_recmmd_click", "navigation_list", pairs);
        }
    }
    public final void startDownload(NavigationData.AppInfo appInfo, Context context) {
        boolean isNullOrEmpty = true;
        CharSequence apkLink = appInfo.getApkLink();
        if (apkLink != null) {
            isNullOrEmpty = apkLink.length() == 0;
        }
        if (!isNullOrEmpty) {
            // The app name marks a download in progress, so the same app is not fetched twice
            if (this.getDownloadingList().indexOf(appInfo.getName()) >= 0) {
                ToastUtil.showToast(context, "App is already downloading, please wait...");
                return;
            }
            this.getDownloadingList().add(appInfo.getName());
            VpnDownloaderImpl vpnDownloaderImpl = new VpnDownloaderImpl();
            vpnDownloaderImpl.setDownloadListener(new RecommendDownloadCallback(appInfo));
            vpnDownloaderImpl.download(context, appInfo.getName(), appInfo.getApkLink());
        }
    }
    public final boolean openUrl(Context context, String pkg, String url) {
        aNAj_2.aNAa(context, "context");
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            intent.setFlags(268435456);
            if (!(pkg == null || pkg.length() == 0) && AppInstallUtil.isAppInstalled(context, pkg)) {
                intent.setPackage(pkg);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    public final List<String> getDownloadingList() {
        aNAd_2 lazy = downloadingListLazy;
        aNAg_2 property = $$delegatedProperties[0];
        return (List) lazy.getValue();
    }
    public final JsonParser getJsonParser() {
        aNAd_2 lazy = jsonParserLazy;
        aNAg_2 property = $$delegatedProperties[1];
        return (JsonParser) lazy.getValue();
    }
    static {
        aNAg_2[] properties = new aNAg_2[2];
        aNAu downloadingListProperty = new aNAu(aNA_.aNA(RecommendManager.class), "downloadingList", "getDownloadingList()Ljava/util/List;");
        aNA_.aNA(downloadingListProperty);
        properties[0] = downloadingListProperty;
        aNAu jsonParserProperty = new aNAu(aNA_.aNA(RecommendManager.class), "jsonParser", "getJsonParser()Lcom/google/gson/JsonParser;");
        aNA_.aNA(jsonParserProperty);
        properties[1] = jsonParserProperty;
        $$delegatedProperties = properties;
        instance = new RecommendManager();
        downloadingListLazy = aNAh.aNAf_2.aNA(DownloadingListLazy.instance);
        jsonParserLazy = aNAh.aNAf_2.aNA(JsonParserLazy.instance);
    }
}
