/*
 * Runs one background profile or account job per action code and reports back by posting a
 * Runnable through activity.handler: login (0), proxy selection (1), fetching a personal
 * subscription for import (2), and fetching and installing an account subscription (any other
 * code). Code 2 and the default case compare generation with activity.sessionId after the network
 * fetch and drop the result when the session has changed.
 */
package app.proxy;

import android.os.Handler;

import com.nordevan.app.MainActivity;

import org.json.JSONObject;

/**
 * Background profile and account action chosen by action code. The url and name fields are reused
 * per action: account and password for 0, group and proxy for 1.
 */
public final class ProfileActionTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String url;
    public final int generation;
    public final String name;
    public ProfileActionTask(
            MainActivity activity, String url, int generation, String name, int action) {
        this.action = action;
        this.activity = activity;
        this.url = url;
        this.generation = generation;
        this.name = name;
    }

    /**
     * Fills the same fields as the other constructor; the two overloads differ only in whether
     * generation or name comes third.
     */
    public ProfileActionTask(
            MainActivity activity, String url, String name, int generation, int action) {
        this.action = action;
        this.activity = activity;
        this.url = url;
        this.name = name;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                String account = this.url;
                String password = this.name;
                Handler mainHandler = activity.handler;
                try {
                    // Success is applied by ResultApplyTask code 0; any failure goes to
                    // UiUpdateTask code 0 with the same generation.
                    JSONObject loginResult = activity.configStore.login(account, password);
                    mainHandler.post(new ResultApplyTask(activity, generation, loginResult, 0));
                } catch (Throwable th) {
                    mainHandler.post(new UiUpdateTask(activity, generation, th, 0));
                }
                break;
            }
            case 1: {
                String group = this.url;
                String proxy = this.name;
                Handler mainHandler = activity.handler;
                try {
                    ProxyConfig.selectProxy(activity, group, proxy);
                    // Proxies are reloaded after the selection so the posted ConfigImportTask gets
                    // state that includes it; any failure shows the route-switch error.
                    JSONObject proxies = ProxyConfig.loadProxies(activity);
                    mainHandler.post(new ConfigImportTask(activity, generation, proxies, proxy));
                } catch (Throwable th) {
                    mainHandler.post(new ErrorReportTask(activity, th, 3));
                }
                break;
            }
            case 2: {
                try {
                    String subscriptionText = activity.configStore.fetchSubscription(url);
                    if (generation == activity.sessionId) {
                        // The import runs on ProxyConfig.ioExecutor with the fetched text; a
                        // changed session drops it silently, while fetch errors show the download
                        // error whatever the session.
                        ProxyConfig.ioExecutor.execute(new ProfileImportTask(activity, subscriptionText, "个人订阅", url, name, generation));
                    }
                } catch (Throwable th) {
                    activity.handler.post(new ErrorReportTask(activity, th, 5));
                }
                break;
            }
            default: {
                try {
                    String content = activity.configStore.fetchSubscription(url);
                    if (generation == activity.sessionId) {
                        // Unlike code 2, the profile is installed on this thread, so
                        // StateUpdateTask 6 is posted only after installProfile returns.
                        activity.installProfile(content, "账号线路", url, name, generation);
                        activity.handler.post(new StateUpdateTask(activity, generation, 6));
                    }
                } catch (Throwable th) {
                    activity.handler.post(new UiUpdateTask(activity, generation, th, 1));
                }
            }
        }
    }
}
