/*
 * Turns a WebView download into a DownloadManager job saved in the app's external Downloads
 * directory, after checking the session and the URL with the activity; a toast reports whether the
 * job was queued.
 */
package app.proxy;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.nordevan.app.PortalActivity;
import com.nordevan.app.R;

public final class PortalDownloadListener implements DownloadListener {
    public final PortalActivity activity;

    public PortalDownloadListener(PortalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String ua, String cd, String mime, long length) {
        if (!activity.isSessionValid() || !activity.isAllowedUrl(url)) {
            // Invalid sessions and disallowed URLs go to the activity's rejection handling, and
            // nothing is downloaded.
            activity.rejectUnsupportedUrl(url);
            return;
        }
        try {
            // Backslashes, slashes, CR and LF become underscores so the guessed name stays a
            // single file name.
            String file = URLUtil.guessFileName(url, cd, mime).replaceAll("[\\\\/\\r\\n]", "_");
            if (file.length() > 120) {
                // Keeps the last 120 characters so the extension survives; a 150-character name
                // loses its first 30.
                file = file.substring(file.length() - 120);
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("User-Agent", PortalUtils.userAgent("1.0.2"))
                .setTitle(file)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(
                    activity, Environment.DIRECTORY_DOWNLOADS, file);
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(activity, R.string.portal_download_started, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Toast.makeText(activity, R.string.portal_download_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
