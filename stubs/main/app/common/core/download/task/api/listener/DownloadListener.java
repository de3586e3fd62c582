/* Stand-in for the download library's listener (outside library). */
package app.common.core.download.task.api.listener;

import android.content.Context;

public interface DownloadListener {
    void onDownloadSuccess(Context context, String path);

    void onDownloadFailed(Context context, String reason);
}
