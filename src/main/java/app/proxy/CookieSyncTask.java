/*
 * Copies the session's cookies into the WebView cookie store and then persists them. A task of any
 * kind other than 0 writes each cookie origin. Once every write has reported back through
 * CookieCountCallback, it runs a kind 0 task that flushes the store, records the session owner,
 * marks cookiesChanged and runs onDone. Both stages recheck that the activity is not finishing and
 * that its session is still valid, because the flush stage can run later from a callback.
 */
package app.proxy;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import shared.CookieOrigin;

import com.nordevan.app.PortalActivity;

import java.util.concurrent.atomic.AtomicInteger;

public final class CookieSyncTask implements Runnable {
    public final int kind;
    public final PortalActivity activity;
    public final CookieManager cookies;
    public final SharedPreferences preferences;
    public final Runnable onDone;

    public CookieSyncTask(
            PortalActivity activity,
            CookieManager cookies,
            SharedPreferences preferences,
            Runnable onDone,
            int kind) {
        this.kind = kind;
        this.activity = activity;
        this.cookies = cookies;
        this.preferences = preferences;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    // If the activity is finishing or the session is no longer valid, nothing is
                    // flushed and onDone never runs.
                    if (!activity.isFinishing() && activity.isSessionValid()) {
                        cookies.flush();
                        // The owner ID is stored under "owner" through apply, so the write
                        // completes asynchronously.
                        preferences.edit().putString("owner", activity.session.ownerId()).apply();
                        activity.cookiesChanged = true;
                        onDone.run();
                    }
                    break;
                }
            default:
                {
                    if (!activity.isFinishing() && activity.isSessionValid()) {
                        CookieManager manager = this.cookies;
                        // The flush stage shares this task's activity, cookie manager, preferences
                        // and onDone.
                        CookieSyncTask flush =
                                new CookieSyncTask(
                                        activity, manager, this.preferences, onDone, 0);
                        // With no origins, no setCookie callback would ever fire, so the flush
                        // stage runs directly.
                        if (activity.session.cookieOrigins.isEmpty()) {
                            flush.run();
                        } else {
                            // Flush once every cookie has been set.
                            AtomicInteger pending = new AtomicInteger(activity.session.cookieOrigins.size());
                            // Example: three origins start the counter at 3, and the third
                            // completed write takes it to 0 and runs the flush stage once.
                            for (CookieOrigin cookie : activity.session.cookieOrigins) {
                                manager.setCookie(
                                        cookie.url,
                                        cookie.value,
                                        new CookieCountCallback(pending, flush));
                            }
                        }
                    }
                    break;
                }
        }
    }
}
