/*
 * Finishes UI work after a background step, casting activity, data and extra according to the
 * action code: code 0 opens a URL from MainActivity, code 1 applies a status poll, and any other
 * code restores or loads a PortalActivity web view. The fields are untyped, so each caller must
 * pass the types its code expects or the casts throw ClassCastException.
 */
package app.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.nordevan.app.MainActivity;
import com.nordevan.app.MihomoVpnService;
import com.nordevan.app.PortalActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiFollowUpTask implements Runnable {
    public final int action;
    public final Activity activity;
    public final Object data;
    public final Object extra;
    public UiFollowUpTask(Activity activity, Object data, Object extra, int action) {
        this.action = action;
        this.activity = activity;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                MainActivity activity = (MainActivity) this.activity;
                activity.hideDrawer();
                activity.openUrl((String) data, (String) extra);
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.activity;
                JSONObject proxies = (JSONObject) this.data;
                JSONArray logs = (JSONArray) this.extra;
                // vpnStarting is recomputed on every poll from the service status, not from the
                // data passed in.
                activity.vpnStarting = "starting".equals(MihomoVpnService.status);
                // Null proxies, as sent when the service is not running, leave the current
                // subscription and proxy info untouched.
                if (proxies != null) {
                    activity.subscriptionInfo = proxies;
                    JSONObject groups = proxies.optJSONObject("proxies");
                    if (groups != null) {
                        activity.proxyInfo = groups;
                    }
                }
                for (int i = 0; i < logs.length(); i++) {
                    JSONObject entry = logs.optJSONObject(i);
                    if (entry != null) {
                        activity.logBuffer.append(entry.optString("time"))
                                .append(" ")
                                .append(entry.optString("payload"))
                                .append('\n');
                    }
                }
                // Keep the log buffer bounded
                if (activity.logBuffer.length() > 120000) {
                    activity.logBuffer.delete(0, activity.logBuffer.length() - 100000);
                }
                activity.refreshHomeStatus();
                activity.busy = false;
                break;
            }
            default: {
                PortalActivity activity = (PortalActivity) this.activity;
                if (activity.isFinishing() || !activity.isSessionValid()) {
                    return;
                }
                Bundle state = (Bundle) this.data;
                WebView portal = (WebView) this.extra;
                // The saved web state is restored when present; with no bundle, no web_state
                // entry, or a failed restoreState (which returns null), the portal URL is loaded
                // fresh.
                if (state == null
                        || state.getBundle("web_state") == null
                        || portal.restoreState(state.getBundle("web_state")) == null) {
                    portal.loadUrl(activity.portalUrl);
                }
            }
        }
    }
}
