/*
 * Applies a background result to MainActivity when posted through activity.handler, with the
 * action code naming which result it is: login (0), subscription (1), user info (2), boot config
 * (3), online info (default). Every case except 3 does nothing unless generation still equals
 * activity.sessionId, so results from an earlier session are discarded.
 */
package app.proxy;

import android.content.Context;

import com.nordevan.app.MainActivity;

import org.json.JSONObject;

public final class ResultApplyTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final int generation;
    public final JSONObject result;

    public ResultApplyTask(MainActivity activity, int generation, JSONObject result, int action) {
        this.action = action;
        this.activity = activity;
        this.generation = generation;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                MainActivity activity = this.activity;
                int generation = this.generation;
                JSONObject result = this.result;
                if (generation == activity.sessionId) {
                    // Login success clears the login flag and any previous sync error, reloads the
                    // cached boot config, and marks the account as not standalone before showing
                    // home and starting a sync.
                    activity.loggingIn = false;
                    activity.userInfo = result;
                    activity.bootConfig = activity.configStore.readCachedJson("boot_config");
                    activity.syncError = "";
                    activity.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("standalone", false).apply();
                    activity.showHome();
                    activity.syncAccount(true, false);
                }
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                int generation = this.generation;
                JSONObject result = this.result;
                if (generation == activity.sessionId) {
                    activity.subscriptionInfo = result;
                    // A missing proxies object becomes an empty one, so this case never leaves
                    // proxyInfo null.
                    JSONObject proxies = result.optJSONObject("proxies");
                    if (proxies == null) {
                        proxies = new JSONObject();
                    }
                    activity.proxyInfo = proxies;
                    String defaultGroup = activity.userInfo.optString("defaultProxy", "");
                    // The user's defaultProxy, or an empty string when absent, is passed to
                    // pickDefaultGroup as the preferred group.
                    activity.currentProxy =
                            ProxyConfig.pickDefaultGroup(activity, result, defaultGroup);
                    // The node list is rebuilt only when it is the current page; home status is
                    // refreshed either way.
                    if ("nodes".equals(activity.pageName)) {
                        activity.populateNodes();
                    }
                    activity.refreshHomeStatus();
                }
                break;
            }
            case 2: {
                MainActivity activity = this.activity;
                int generation = this.generation;
                JSONObject result = this.result;
                if (generation == activity.sessionId) {
                    activity.userInfo = result;
                    activity.syncMessage = "正在获取可用线路…";
                    activity.refreshHomeStatus();
                }
                break;
            }
            case 3: {
                MainActivity activity = this.activity;
                int generation = this.generation;
                JSONObject result = this.result;
                // syncing is cleared before the session check, so even a stale boot config ends
                // the syncing state.
                activity.syncing = false;
                if (generation == activity.sessionId) {
                    activity.bootConfig = result;
                    activity.connectingText = "服务已就绪";
                    activity.refreshLoginUi();
                    activity.refreshHomeStatus();
                    // Re-opens the drawer when the account page is current, after the login UI has
                    // been refreshed.
                    if ("account".equals(activity.pageName)) {
                        activity.showDrawer();
                    }
                }
                break;
            }
            // Code 4 and any other unknown code land here and store the result as online info.
            default: {
                MainActivity activity = this.activity;
                int generation = this.generation;
                JSONObject result = this.result;
                if (generation == activity.sessionId) {
                    activity.onlineInfo = result;
                    if ("nodes".equals(activity.pageName)) {
                        activity.populateNodes();
                    }
                }
            }
        }
    }
}
