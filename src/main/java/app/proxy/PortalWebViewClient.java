/*
 * Applies the portal's URL and session rules to the WebViews it serves: disallowed pages are
 * stopped, requests get an empty 403 once the session is invalid or the URL is cross-origin, and
 * SSL errors always cancel the load. Only the activity's current WebView drives the progress bar
 * and error view, and cookies are persisted after each finished page while the session is valid.
 */
package app.proxy;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordevan.app.PortalActivity;

import java.io.ByteArrayInputStream;
import java.util.Collections;

public final class PortalWebViewClient extends WebViewClient {
    public final PortalActivity activity;

    public PortalWebViewClient(PortalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // about:blank skips the URL check. Any other disallowed page is stopped and, in the
        // current WebView, shown as an error.
        if (!"about:blank".equals(url) && !activity.isAllowedUrl(url)) {
            view.stopLoading();
            if (view == activity.currentWebView()) {
                activity.progressBar.setVisibility(View.INVISIBLE);
                activity.errorView.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (view == activity.currentWebView()) {
            activity.errorView.setVisibility(View.GONE);
            activity.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        if (activity.isSessionValid()) {
            activity.persistCookies();
        }
        if (view == activity.currentWebView()) {
            activity.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onReceivedError(
        WebView view, WebResourceRequest req, WebResourceError err
    ) {
        // Subresource failures and errors in background WebViews leave the current page shown.
        if (req.isForMainFrame() && view == activity.currentWebView()) {
            activity.progressBar.setVisibility(View.INVISIBLE);
            activity.errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
        // The load never proceeds past an SSL error.
        handler.cancel();
        if (view == activity.currentWebView()) {
            activity.progressBar.setVisibility(View.INVISIBLE);
            activity.errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        if (activity.isSessionValid() && !activity.isCrossOrigin(req.getUrl().toString())) {
            // Returning null lets the WebView load the request normally.
            return null;
        }
        return new WebResourceResponse(
            "text/plain", "UTF-8", 403, "Blocked",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    @Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true cancels the navigation, so the activity's rejection result decides
        // whether the URL loads.
        return activity.rejectUnsupportedUrl(url);
    }

    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        // Same check for the request-based overload used on newer API levels.
        return activity.rejectUnsupportedUrl(req.getUrl().toString());
    }
}
