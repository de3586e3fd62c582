/*
 * Parses a JSON array of recommended apps into navigation items and acts when one is tapped.
 * parseAppList goes through parseJsonArray and parseJson, using a shared lazily built Gson parser,
 * and reads each field with getJsonString. onRecommendClick picks a deep link, a direct launch,
 * Google Play or an APK download, then logs the choice to Analytics. startDownload and
 * RecommendDownloadCallback share the lazily created downloading list, keyed by app name, which
 * stops the same download from starting twice.
 */
package app.recommend;

import app.common.ui.base.util.AppInstallUtil;
import app.common.ui.base.util.ToastUtil;
import app.vpn.common.core.connect.analytics.Analytics;

import kotlin.reflect.KProperty;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.Lazy;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;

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
    /**
     * Both lazies come from kotlin.LazyKt.lazy in the static block and create their value on the
     * first getValue call. The downloading list is one list shared by every caller and by every
     * download callback.
     */
    public static final Lazy downloadingListLazy;
    public static final Lazy jsonParserLazy;
    public static final RecommendManager instance;
    public static final KProperty[] $$delegatedProperties;
    /**
     * Malformed JSON yields null because JsonSyntaxException is caught; any other exception from
     * the parser reaches the caller.
     */
    public final JsonElement parseJson(String jsonStr) {
        Intrinsics.checkNotNullParameter(jsonStr, "jsonStr");
        JsonElement jsonElement = null;
        try {
            jsonElement = this.getJsonParser().parse(jsonStr);
        } catch (JsonSyntaxException e) {
        }
        return jsonElement;
    }
    /**
     * Returns an empty list when the input fails to parse or is not a JSON array, and skips
     * elements that are not objects. For example, [{"name":"A"}, 5] gives one item named "A" with
     * every other field "".
     */
    public final List<NavigationData.Item> parseAppList(String jsonStr) {
        Intrinsics.checkNotNullParameter(jsonStr, "jsonStr");
        List<NavigationData.Item> list = kotlin.collections.CollectionsKt.toMutableList((Collection) CollectionsKt.emptyList());
        JsonArray jsonArray = this.parseJsonArray(jsonStr);
        if (jsonArray != null) {
            Iterator iterator = jsonArray.iterator();
            while (iterator.hasNext()) {
                JsonElement element = (JsonElement) iterator.next();
                Intrinsics.checkNotNullExpressionValue(element, "element");
                if (element.isJsonObject()) {
                    JsonObject jsonObject = element.getAsJsonObject();
                    Intrinsics.checkNotNullExpressionValue(jsonObject, "jsonObj");
                    String icon = RecommendManager.instance.getJsonString(jsonObject, "icon");
                    String name = RecommendManager.instance.getJsonString(jsonObject, "name");
                    String deepLink = RecommendManager.instance.getJsonString(jsonObject, "deeplink");
                    String gpLink = RecommendManager.instance.getJsonString(jsonObject, "gp_link");
                    String apkLink = RecommendManager.instance.getJsonString(jsonObject, "apk_link");
                    String pkg = RecommendManager.instance.getJsonString(jsonObject, "pkg");
                    NavigationData.AppInfo appInfo = new NavigationData.AppInfo(icon, name, deepLink, gpLink, apkLink, pkg);
                    // Type 2 is the value onRecommendClick requires before acting; the other
                    // fields are filled with blanks, 0 and null.
                    NavigationData.Item item = new NavigationData.Item(2, "", "", "", 0, null, appInfo);
                    list.add(item);
                }
            }
        }
        return list;
    }
    public final JsonArray parseJsonArray(String jsonStr) {
        JsonElement json = this.parseJson(jsonStr);
        // A top-level object or primitive gives null here, just as a parse failure does.
        return (json == null || !json.isJsonArray()) ? null : json.getAsJsonArray();
    }
    /**
     * Primitive values come back as their text form through getAsString, so a number 5 yields "5".
     * An absent key yields "".
     */
    public final String getJsonString(JsonObject jsonObject, String key) {
        String string;
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        Intrinsics.checkNotNullParameter(key, "key");
        // A null, object or array value counts as missing.
        if (jsonObject.has(key) && jsonObject.get(key).isJsonPrimitive()) {
            JsonElement jsonElement = jsonObject.get(key);
            Intrinsics.checkNotNullExpressionValue(jsonElement, "jsonObject.get(key)");
            String asString = jsonElement.getAsString();
            Intrinsics.checkNotNullExpressionValue(asString, "jsonObject.get(key).asString");
            string = asString;
        } else {
            string = "";
        }
        return string;
    }
    /**
     * Acts only on type 2 items that carry app info; any other item is ignored and no analytics
     * event is sent. The from value is logged as the "area".
     */
    public final void onRecommendClick(Context context, NavigationData.Item recommendApp, String from) {
        String type;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(recommendApp, "info");
        Intrinsics.checkNotNullParameter(from, "from");
        if (recommendApp.getType() == 2 && recommendApp.getAppInfo() != null) {
            NavigationData.AppInfo appInfo = recommendApp.getAppInfo();
            CharSequence pkg = appInfo.getPkg();
            boolean isNullOrEmpty = pkg == null || pkg.length() == 0;
            if (!isNullOrEmpty && AppInstallUtil.isAppInstalled(context, appInfo.getPkg())) {
                // Installed app: try its deep link first, then launch it directly
                CharSequence deepLink = appInfo.getDeepLink();
                boolean isNullOrEmpty2 = deepLink == null || deepLink.length() == 0;
                // openUrl returns true whenever startActivity did not throw, so a deep link counts
                // as handled once it is dispatched. If it fails, the install check runs again
                // before the app is launched directly.
                if (!isNullOrEmpty2 && openUrl(context, appInfo.getPkg(), appInfo.getDeepLink())) {
                    type = "deeplink";
                } else if (AppInstallUtil.isAppInstalled(context, appInfo.getPkg())) {
                    AppInstallUtil.launchApp(context, appInfo.getPkg());
                    type = "activate";
                } else {
                    // Reached only when the app is no longer installed at the second check.
                    startDownload(appInfo, context);
                    type = "apk_dl";
                }
            } else {
                // Not installed: prefer Google Play, fall back to the APK download
                CharSequence gpLink = appInfo.getGpLink();
                boolean isNullOrEmpty3 = gpLink == null || gpLink.length() == 0;
                // All three conditions must hold; if the Play Store intent fails, the code falls
                // through to the APK download.
                if (!isNullOrEmpty3 && AppInstallUtil.isGooglePlayInstalled(context)
                        && openUrl(context, "com.android.vending", appInfo.getGpLink())) {
                    type = "gp";
                } else {
                    // startDownload does nothing when there is no APK link, yet the event is still
                    // logged with type "apk_dl".
                    startDownload(appInfo, context);
                    type = "apk_dl";
                }
            }
            Analytics analytics = Analytics.INSTANCE;
            Pair[] pairs = new Pair[4];
            pairs[0] = TuplesKt.to("area", from);
            CharSequence charSequence = appInfo.getPkg();
            // A null or empty package name is logged as "".
            pairs[1] = TuplesKt.to("pkg_name", charSequence == null || charSequence.length() == 0 ? "" : appInfo.getPkg());
            pairs[2] = TuplesKt.to("app_name", appInfo.getName());
            pairs[3] = TuplesKt.to("type", type);
            analytics.logEvent("navigation_recmmd_click", "navigation_list", pairs);
        }
    }
    /**
     * Without an APK link this returns silently. If the app's name is already listed, it shows a
     * toast instead of starting a second download.
     */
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
            // The name is added before the download begins, and only RecommendDownloadCallback
            // removes it, so the app stays listed until success or failure is reported.
            this.getDownloadingList().add(appInfo.getName());
            VpnDownloaderImpl vpnDownloaderImpl = new VpnDownloaderImpl();
            vpnDownloaderImpl.setDownloadListener(new RecommendDownloadCallback(appInfo));
            vpnDownloaderImpl.download(context, appInfo.getName(), appInfo.getApkLink());
        }
    }
    /**
     * Pins the intent to pkg only when pkg is given and installed; otherwise the system picks a
     * handler. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity. Any
     * Exception, such as no activity handling the URL, returns false.
     */
    public final boolean openUrl(Context context, String pkg, String url) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
        Lazy lazy = downloadingListLazy;
        return (List) lazy.getValue();
    }
    public final JsonParser getJsonParser() {
        Lazy lazy = jsonParserLazy;
        return (JsonParser) lazy.getValue();
    }
    static {
        // Builds the property references, then the instance, then the lazies. The lazies only wrap
        // their initializers, so no list or parser exists until the first getter call.
        KProperty[] properties = new KProperty[2];
        PropertyReference1Impl downloadingListProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RecommendManager.class), "downloadingList", "getDownloadingList()Ljava/util/List;");
        Reflection.property1(downloadingListProperty);
        properties[0] = downloadingListProperty;
        PropertyReference1Impl jsonParserProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RecommendManager.class), "jsonParser", "getJsonParser()Lcom/google/gson/JsonParser;");
        Reflection.property1(jsonParserProperty);
        properties[1] = jsonParserProperty;
        $$delegatedProperties = properties;
        instance = new RecommendManager();
        downloadingListLazy = kotlin.LazyKt.lazy(DownloadingListLazy.instance);
        jsonParserLazy = kotlin.LazyKt.lazy(JsonParserLazy.instance);
    }
}
