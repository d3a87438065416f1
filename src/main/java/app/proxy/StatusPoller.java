/*
 * Runs once a second on the activity's handler while the activity is resumed. It starts the menu
 * task when the engine is ready, leaves the login page once a login is detected, and otherwise
 * triggers account syncs at most every 60 seconds.
 */
package app.proxy;

import android.os.SystemClock;

import com.nordevan.app.MainActivity;

public final class StatusPoller implements Runnable {
    public final MainActivity activity;

    public StatusPoller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (ProxyConfig.engineReady && !activity.busy) {
            // busy is set before queueing, so later ticks queue no second menu task while it stays
            // set.
            activity.busy = true;
            ProxyConfig.singleExecutor.execute(new MainMenuTask(activity, 1));
        }
        if (activity.isLoggedIn()
                && "login".equals(activity.pageName)
                && !activity.loggingIn) {
            // The cached user info and boot config are reloaded before switching to home and
            // forcing a sync.
            activity.userInfo = activity.configStore.readUserInfo();
            activity.bootConfig = activity.configStore.readCachedJson("boot_config");
            activity.showHome();
            activity.syncAccount(true, false);
        } else {
            if (activity.isLoggedIn()
                    && !activity.syncing
                    && SystemClock.elapsedRealtime() >= activity.nextSyncTime) {
                // The next sync is due no sooner than 60000 ms from now.
                activity.nextSyncTime = SystemClock.elapsedRealtime() + 60000L;
                // The first argument is true once elapsedRealtime has reached nextLinesSyncTime.
                activity.syncAccount(
                        SystemClock.elapsedRealtime() >= activity.nextLinesSyncTime, false);
            }
        }
        // Rescheduling only while resumed ends the loop when the activity pauses; it continues
        // only if something posts it again.
        if (activity.resumed) activity.handler.postDelayed(this, 1000L);
    }
}
