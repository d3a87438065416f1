/*
 * Opens popup windows as new WebViews created by the activity, closes them when a page asks, and
 * copies the progress and title of the current WebView into the activity's progress bar and title
 * view.
 */
package app.proxy;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.nordevan.app.PortalActivity;

/** Handles user-initiated popup windows (at most six WebViews), titles and progress. */
public final class PortalChromeClient extends WebChromeClient {
    public final PortalActivity activity;

    public PortalChromeClient(PortalActivity activity) {
        this.activity = activity;
    }

    @Override public final void onCloseWindow(WebView w) { activity.closeWebView(w); }

    @Override
    public final boolean onCreateWindow(WebView p, boolean isDialog, boolean gesture, Message msg) {
        // Declines the popup unless it came from a user gesture, the session is still valid and
        // fewer than six WebViews exist.
        if (!gesture || !activity.isSessionValid() || activity.webViews.size() >= 6) {
            return false;
        }
        WebView child = activity.createWebView();
        ((WebView.WebViewTransport) msg.obj).setWebView(child);
        msg.sendToTarget();
        return true;
    }

    @Override public final void onProgressChanged(WebView view, int progress) {
        if (view != activity.currentWebView()) {
            return;
        }
        activity.progressBar.setProgress(progress);
        // The bar stays visible while loading and hides once progress reaches 100.
        activity.progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override public final void onReceivedTitle(WebView view, String title) {
        if (view != activity.currentWebView()) {
            return;
        }
        if (title != null && !title.trim().isEmpty()) {
            // Blank titles keep the previous text, and longer titles are cut to their first 160
            // characters.
            activity.titleView.setText(title.substring(0, Math.min(title.length(), 160)));
        }
    }
}
