package app.proxy;

import android.os.SystemClock;

import com.nordevan.app.MainActivity;

/**
 * Self-rescheduling one-second tick; once resumed is false it stops posting itself and the loop
 * ends.
 */
public final class StatusPoller implements Runnable {
    public final MainActivity activity;

    public StatusPoller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity proxyActivity = this.activity;
        if (ProxyConfig.engineReady && !proxyActivity.busy) {
            // Busy is set before submitting, so later ticks skip the task while it is set.
            proxyActivity.busy = true;
            ProxyConfig.singleExecutor.execute(new MainMenuTask(proxyActivity, 1));
        }
        MainActivity proxyActivity2 = this.activity;
        // Logged in while still on the login page and outside a login attempt: switch to home from
        // the cached data, then sync.
        if (proxyActivity2.isLoggedIn()
                && "login".equals(proxyActivity2.pageName)
                && !proxyActivity2.loggingIn) {
            proxyActivity2.userInfo = proxyActivity2.configStore.readUserInfo();
            proxyActivity2.bootConfig = proxyActivity2.configStore.readCachedJson("boot_config");
            proxyActivity2.showHome();
            proxyActivity2.syncAccount(true, false);
        } else {
            if (proxyActivity2.isLoggedIn()
                    && !proxyActivity2.syncing
                    && SystemClock.elapsedRealtime() >= proxyActivity2.lastUpdate) {
                // lastUpdate holds the next due time, not the last one: the next sync is due no
                // sooner than 60000 ms from now.
                proxyActivity2.lastUpdate = SystemClock.elapsedRealtime() + 60000L;
                // The first argument is true once elapsedRealtime has reached timeoutMs.
                proxyActivity2.syncAccount(
                        SystemClock.elapsedRealtime() >= proxyActivity2.timeoutMs, false);
            }
        }
        MainActivity proxyActivity3 = this.activity;
        if (proxyActivity3.resumed) proxyActivity3.handler.postDelayed(this, 1000L);
    }
}
