package app.proxy;

import android.content.Context;
import android.os.Handler;

import com.nordevan.app.MainActivity;

import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

import app.shared.SubscriptionClient;

/**
 * kind selects the step. 0 queues a config read. 1 means the guest fallback failed. 2 clears
 * stored session data. 3 reads the config file. 4 means an import finished. 5 logs out. 6 means
 * the node list was refreshed. Any other kind resets to the login screen.
 */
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
                SubscriptionClient store = MainActivity.sharedStore;
                MainActivity activity = this.activity;
                activity.getClass();
                // The file read runs as kind 3 on ioExecutor, and its text comes back as
                // UiUpdateTask kind 2.
                ProxyConfig.ioExecutor.execute(new StateUpdateTask(activity, requestId, 3));
                return;
            case 1:
                MainActivity activity2 = this.activity;
                int requestId = this.requestId;
                // Cleared before the session check, so even a stale result lets a new fallback
                // start.
                activity2.started = false;
                if (requestId != activity2.sessionId) return;
                activity2.connectingText = "暂时无法连接服务，轻点重试";
                activity2.refreshLoginUi();
                return;
            case 2:
                MainActivity activity3 = this.activity;
                int requestId2 = this.requestId;
                SubscriptionClient store2 = activity3.configStore;
                // The store is cleared under its own lock. The UI reset (kind 7, handled by
                // default) is posted afterwards.
                synchronized (store2) {
                    store2.store.clear();
                }
                activity3.handler.post(new StateUpdateTask(activity3, requestId2, 7));
                return;
            case 3:
                int requestId3 = this.requestId;
                MainActivity activity4 = this.activity;
                Handler handler = activity4.handler;
                try (InputStream input = new FileInputStream(ProxyConfig.getConfigFile(activity4))) {
                    String yaml = MainActivity.readLimited(input);
                    handler.post(new UiUpdateTask(activity4, requestId3, yaml, 2));
                } catch (Throwable error) {
                    // Read failures are reported as ErrorReportTask kind 6.
                    handler.post(new ErrorReportTask(activity4, error, 6));
                }
                return;
            case 4:
                MainActivity activity5 = this.activity;
                if (this.requestId != activity5.sessionId) return;
                // "standalone" is set in the "app" preferences only when no account is logged in.
                if (!activity5.isLoggedIn()) {
                    activity5.getSharedPreferences("app", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("standalone", true)
                            .apply();
                }
                activity5.loadStatus(false);
                activity5.showHome();
                activity5.toast("线路已更新");
                return;
            case 5:
                MainActivity activity6 = this.activity;
                if (this.requestId != activity6.sessionId) return;
                activity6.logout();
                return;
            case 6:
                MainActivity activity7 = this.activity;
                if (this.requestId != activity7.sessionId) return;
                activity7.syncing = false;
                activity7.syncError = "";
                // Both caches are emptied before loadStatus(true), so old figures are not shown
                // against the new node list.
                activity7.delayByNode.clear();
                activity7.latencyByNode.clear();
                activity7.loadStatus(true);
                activity7.refreshHomeStatus();
                activity7.toast("节点列表已更新");
                return;
            default:
                MainActivity activity8 = this.activity;
                if (this.requestId != activity8.sessionId) return;
                // State is reset to empty objects rather than null, so later optJSONObject calls
                // on it still work.
                activity8.loggingOut = false;
                activity8.userInfo = new JSONObject();
                activity8.onlineInfo = new JSONObject();
                activity8.subscriptionInfo = new JSONObject();
                activity8.proxyInfo = new JSONObject();
                activity8.currentProxy = "";
                activity8.delayByNode.clear();
                activity8.syncError = "";
                activity8.showLogin();
        }
    }
}
