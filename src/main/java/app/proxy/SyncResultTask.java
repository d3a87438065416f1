/*
 * Applies the result of a sync back on the activity: kind 0 carries the fetched user info and kind
 * 1 the Throwable. Both ignore the result when the session has changed, then clear syncing. On
 * success, the next sync times are set, whichever page is open is redrawn, and the VPN may be
 * started. On failure, the task logs out if the store reports no login. Otherwise it records an
 * error, pushes both sync times a minute ahead, and may show the error.
 */
package app.proxy;

import android.os.SystemClock;

import com.nordevan.app.MainActivity;

import org.json.JSONObject;

public final class SyncResultTask implements Runnable {
    public final MainActivity activity;
    public final int requestId;

    public final int kind;

    public final Object payload;
    public final boolean withAccount;
    public final boolean connect;

    /**
     * Both kinds take ProfileLoadTask's flags: withAccount (the lines were fetched too) and
     * connect (start the VPN afterwards).
     */
    public SyncResultTask(MainActivity activity, int requestId, JSONObject userInfo, boolean withAccount, boolean connect) {
        this.kind = 0;
        this.activity = activity;
        this.requestId = requestId;
        this.payload = userInfo;
        this.withAccount = withAccount;
        this.connect = connect;
    }

    public SyncResultTask(MainActivity activity, int requestId, boolean withAccount, boolean connect, Throwable payload) {
        this.kind = 1;
        this.activity = activity;
        this.requestId = requestId;
        this.withAccount = withAccount;
        this.connect = connect;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (requestId != activity.sessionId) return;
                activity.userInfo = (JSONObject) payload;
                activity.syncing = false;
                activity.syncError = "";
                long now = SystemClock.elapsedRealtime();
                // The interval in ms comes from userinfo_frq in seconds, with a floor of 30 s; for
                // example, 10 gives 30000, a missing key gives 60000, and 120 gives 120000.
                long delay = Math.max(30, activity.bootConfig.optLong("userinfo_frq", 60)) * 1000;
                activity.nextSyncTime = now + delay;
                if (withAccount) {
                    // The lines are resynced one hour (3600000 ms) later, and only when this sync
                    // also fetched them.
                    activity.nextLinesSyncTime = SystemClock.elapsedRealtime() + 3600000;
                }
                activity.loadStatus(false);
                // Redraws the current page: the account page shows the drawer, the nodes page
                // reloads the node page, and any other page refreshes the home status.
                if ("account".equals(activity.pageName)) {
                    activity.showDrawer();
                } else if ("nodes".equals(activity.pageName)) {
                    activity.showNodePage();
                } else {
                    activity.refreshHomeStatus();
                }
                if (connect) {
                    activity.startVpn();
                }
                return;
            default:
                if (requestId != activity.sessionId) return;
                activity.syncing = false;
                // vpnStarting is cleared as well, since on failure a requested connect does not go
                // ahead.
                activity.vpnStarting = false;
                if (!activity.configStore.store.isLoggedIn()) {
                    activity.logout();
                    return;
                }
                activity.syncError = withAccount ? "线路同步失败" : "账号同步失败";
                // After a failure, both sync times move 60000 ms (one minute) ahead.
                activity.nextSyncTime = SystemClock.elapsedRealtime() + 60000;
                activity.nextLinesSyncTime = SystemClock.elapsedRealtime() + 60000;
                activity.refreshHomeStatus();
                // With a usable profile, the error is shown only when a connection was requested;
                // without one, it is always shown.
                if (activity.isProfileReady()) {
                    if (!connect) return;
                }
                activity.showError(withAccount ? "暂时无法获取线路" : "暂时无法同步账号", (Throwable) payload);
        }
    }
}
