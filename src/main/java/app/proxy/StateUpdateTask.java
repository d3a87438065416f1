/*
 * Dispatches small steps of the activity's state changes by kind, with kinds 0 and 2 chaining into
 * others. Kind 0 moves to ioExecutor as kind 3, which reads the config file and posts UiUpdateTask
 * kind 2 or ErrorReportTask kind 6. Kind 2 clears the config store and posts the logout reset as
 * kind 7. Kinds 4 to 6 and the default apply their changes only while requestId still equals
 * sessionId. Kind 1 resets the started flag and, for the current session, sets the connect-retry
 * text.
 */
package app.proxy;

import android.content.Context;
import android.os.Handler;

import com.nordevan.app.MainActivity;

import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

import app.shared.SubscriptionClient;

public final class StateUpdateTask implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final int kind;

    public StateUpdateTask(MainActivity activity, int requestId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ProxyConfig.ioExecutor.execute(new StateUpdateTask(activity, requestId, 3));
                return;
            case 1:
                // Cleared before the session check, so the started flag resets even for a stale
                // request.
                activity.started = false;
                if (requestId != activity.sessionId) return;
                activity.connectingText = "暂时无法连接服务，轻点重试";
                activity.refreshLoginUi();
                return;
            case 2:
                SubscriptionClient store = activity.configStore;
                synchronized (store) {
                    // Holds the configStore monitor, so the clear does not interleave with other
                    // code synchronized on the same object.
                    store.store.clear();
                }
                activity.handler.post(new StateUpdateTask(activity, requestId, 7));
                return;
            case 3:
                Handler handler = activity.handler;
                try (InputStream input = new FileInputStream(ProxyConfig.getConfigFile(activity))) {
                    String yaml = MainActivity.readLimited(input);
                    // The YAML text goes to UiUpdateTask kind 2, which shows it only if the
                    // profiles page is still open.
                    handler.post(new UiUpdateTask(activity, requestId, yaml, 2));
                } catch (Throwable error) {
                    handler.post(new ErrorReportTask(activity, error, 6));
                }
                return;
            case 4:
                if (this.requestId != activity.sessionId) return;
                if (!activity.isLoggedIn()) {
                    // A profile installed while not logged in sets the standalone flag in the app
                    // preferences.
                    activity.getSharedPreferences("app", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("standalone", true)
                            .apply();
                }
                activity.loadStatus(false);
                activity.showHome();
                activity.toast("线路已更新");
                return;
            case 5:
                if (this.requestId != activity.sessionId) return;
                activity.logout();
                return;
            case 6:
                if (this.requestId != activity.sessionId) return;
                activity.syncing = false;
                activity.syncError = "";
                // Delay and latency results are cleared, so values measured for the previous node
                // list are not shown against the new one.
                activity.delayByNode.clear();
                activity.latencyByNode.clear();
                activity.loadStatus(true);
                activity.refreshHomeStatus();
                activity.toast("节点列表已更新");
                return;
            default:
                // Any kind above 6, including kind 7 posted by kind 2, resets the account and
                // proxy state and returns to the login screen.
                if (this.requestId != activity.sessionId) return;
                activity.loggingOut = false;
                activity.userInfo = new JSONObject();
                activity.onlineInfo = new JSONObject();
                activity.subscriptionInfo = new JSONObject();
                activity.proxyInfo = new JSONObject();
                activity.currentProxy = "";
                activity.delayByNode.clear();
                activity.syncError = "";
                activity.showLogin();
        }
    }
}
