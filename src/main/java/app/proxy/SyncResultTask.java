package app.proxy;

import android.os.SystemClock;

import com.nordevan.app.MainActivity;

import org.json.JSONObject;

/**
 * UI-thread result of a sync: kind 0 is a success carrying user info, kind 1 a failure carrying
 * the error.
 */
public final class SyncResultTask implements Runnable {
    public final MainActivity activity;
    public final int requestId;

    public final int kind;

    public final Object payload;
    public final boolean flag;
    public final boolean retryFlag;

    /**
     * Fields are reused per kind. Kind 0 stores connectOthers in flag and allowRetry in retryFlag.
     * Kind 1 stores updateLines in flag and connectOthers in retryFlag.
     */
    public SyncResultTask(MainActivity activity, int requestId, JSONObject userInfo, boolean connectOthers, boolean allowRetry) {
        this.kind = 0;
        this.activity = activity;
        this.requestId = requestId;
        this.payload = userInfo;
        this.flag = connectOthers;
        this.retryFlag = allowRetry;
    }

    public SyncResultTask(MainActivity activity, int requestId, boolean updateLines, boolean connectOthers, Throwable payload) {
        this.kind = 1;
        this.activity = activity;
        this.requestId = requestId;
        this.flag = updateLines;
        this.retryFlag = connectOthers;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = this.activity;
                int requestId = this.requestId;
                JSONObject userInfo = (JSONObject) payload;
                boolean retry = this.flag;
                boolean connect = this.retryFlag;
                if (requestId != activity.sessionId) return;
                activity.userInfo = userInfo;
                activity.syncing = false;
                activity.syncError = "";
                long now = SystemClock.elapsedRealtime();
                // The next update is "userinfo_frq" seconds away (default 60), but never less than
                // 30. For example, 10 gives 30000 ms and 120 gives 120000 ms.
                long delay = Math.max(30, activity.bootConfig.optLong("userinfo_frq", 60)) * 1000;
                activity.lastUpdate = now + delay;
                if (retry) {
                    // 3600000 ms is one hour from now.
                    activity.timeoutMs = SystemClock.elapsedRealtime() + 3600000;
                }
                activity.loadStatus(false);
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
                MainActivity activity2 = this.activity;
                int requestId2 = this.requestId;
                boolean retry2 = this.flag;
                boolean connect2 = this.retryFlag;
                Throwable error = (Throwable) payload;
                if (requestId2 != activity2.sessionId) return;
                activity2.syncing = false;
                activity2.vpnStarting = false;
                // With no stored session, a failure logs out instead of showing a sync error.
                if (!activity2.configStore.store.isLoggedIn()) {
                    activity2.logout();
                    return;
                }
                activity2.syncError = retry2 ? "线路同步失败" : "账号同步失败";
                // After a failure, both lastUpdate and timeoutMs move 60000 ms (one minute) ahead.
                activity2.lastUpdate = SystemClock.elapsedRealtime() + 60000;
                activity2.timeoutMs = SystemClock.elapsedRealtime() + 60000;
                activity2.refreshHomeStatus();
                // With a profile ready, the error dialog appears only when connecting was
                // requested. Without one, it always appears.
                if (activity2.isProfileReady()) {
                    if (!connect2) return;
                }
                activity2.showError(retry2 ? "暂时无法获取线路" : "暂时无法同步账号", error);
        }
    }
}
