/*
 * Syncs account state in the background: fetches user info, optionally fetches and installs the
 * account subscription, then refreshes online info and the notice, posting each result through
 * activity.handler as a task tagged with the starting generation. The session is checked after
 * each of the two main fetches, and a changed session ends the run without posting anything
 * further.
 */
package app.proxy;

import android.content.SharedPreferences;
import android.os.Handler;

import com.nordevan.app.MainActivity;

import app.shared.SubscriptionClient;

import org.json.JSONObject;

public final class ProfileLoadTask implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final boolean withAccount;
    public final boolean connect;
    public ProfileLoadTask(
            MainActivity activity, int generation, boolean withAccount, boolean connect) {
        this.activity = activity;
        this.generation = generation;
        this.withAccount = withAccount;
        this.connect = connect;
    }

    @Override
    public final void run() {
        try {
            SubscriptionClient configStore = activity.configStore;
            final JSONObject user;
            // Holding the configStore monitor keeps this fetch from overlapping other code that
            // locks the same object.
            synchronized (configStore) {
                user = configStore.fetchUserInfo();
            }
            // Results of an outdated session are dropped
            if (generation != activity.sessionId) {
                return;
            }
            activity.handler.post(new ResultApplyTask(activity, generation, user, 2));
            if (withAccount) {
                // A second session check follows because this fetch can outlast a session switch.
                String content = activity.configStore.fetchSubscriptionConfig(user);
                if (generation != activity.sessionId) {
                    return;
                }
                String profileUrl =
                        ((SharedPreferences) activity.configStore.store.data)
                                .getString("profile_url", "");
                activity.installProfile(content, "账号线路", profileUrl, activity.getCurrentUser(), generation);
            }
            activity.handler.post(new SyncResultTask(activity, generation, user, withAccount, connect));
            Handler mainHandler = activity.handler;
            try {
                // Online info and the notice are best effort: an Exception from either is ignored
                // and the sync still finishes.
                final JSONObject updatedOnline =
                        activity.configStore.fetchOnlineInfo();
                mainHandler.post(new ResultApplyTask(activity, generation, updatedOnline, 4));
            } catch (Exception e) {
            }
            try {
                // Fetched only to refresh the cached notice; the result is not used here.
                activity.configStore.fetchNotice();
            } catch (Exception e) {
            }
            // Checked after the extra fetches; a logged-out store gets StateUpdateTask 5.
            if (!activity.configStore.store.isLoggedIn()) {
                mainHandler.post(new StateUpdateTask(activity, generation, 5));
            }
        } catch (Throwable th) {
            // A Throwable from the steps outside the two inner try blocks, such as the user-info
            // fetch, the install or the login check, ends up here as the error form of
            // SyncResultTask.
            activity.handler.post(new SyncResultTask(activity, generation, withAccount, connect, th));
        }
    }
}
