/*
 * Handles portal screen button clicks, with action choosing the response: 0 retries the page, 1
 * steps back or closes, and any other value finishes the activity.
 */
package app.proxy;

import android.view.View;
import android.webkit.WebView;

import com.nordevan.app.PortalActivity;

public final class PortalClickListener implements View.OnClickListener {
    public final int action;
    public final PortalActivity activity;

    public PortalClickListener(PortalActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // The error view is hidden before reloading. If no WebView is current, it stays
                // hidden and nothing reloads.
                activity.errorView.setVisibility(View.GONE);
                WebView webView = activity.currentWebView();
                if (webView != null) webView.reload();
                break;
            case 1:
                activity.goBackOrClose();
                break;
            default:
                activity.finish();
                break;
        }
    }
}
