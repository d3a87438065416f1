/*
 * Counts down the completions of asynchronous cookie writes and runs the next CookieSyncTask when
 * the shared counter reaches zero.
 */
package app.proxy;

import android.webkit.ValueCallback;

import java.util.concurrent.atomic.AtomicInteger;

public final class CookieCountCallback implements ValueCallback {
    public final AtomicInteger pending;
    public final CookieSyncTask next;

    public CookieCountCallback(AtomicInteger pending, CookieSyncTask next) {
        this.pending = pending;
        this.next = next;
    }

    @Override
    public final void onReceiveValue(Object receivedValue) {
        // decrementAndGet is atomic, so only the callback that takes the counter from 1 to 0 runs
        // next. Extra callbacks push it below zero and run nothing.
        if (pending.decrementAndGet() == 0) next.run();
    }
}
