/*
 * Handles the end of one recommended app's APK download. Success and failure both drop the app's
 * name from RecommendManager's downloading list so that it can be fetched again. Success then
 * hands the file to ApkInstaller; failure shows a retry toast.
 */
package app.recommend;

import app.common.core.download.install.apk.ApkInstaller;
import app.common.core.download.task.api.listener.DownloadListener;
import app.common.ui.base.util.ToastUtil;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

public final class RecommendDownloadCallback implements DownloadListener {
    public final NavigationData.AppInfo appInfo;
    @Override
    public void onDownloadSuccess(Context context, String apkPath) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(apkPath, "path");
        // The name is removed before installing, so a new tap can start another download while the
        // installer is still open.
        RecommendManager.instance.getDownloadingList().remove(this.appInfo.getName());
        ApkInstaller.install(context, apkPath);
    }
    @Override
    public void onDownloadFailed(Context context, String reason) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(reason, "reason");
        RecommendManager.instance.getDownloadingList().remove(this.appInfo.getName());
        ToastUtil.showToast(context, "Download failed, please try again.");
    }
    public RecommendDownloadCallback(NavigationData.AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}
