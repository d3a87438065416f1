/*
 * Adapts a ValueCallback to one of two follow-up actions, chosen by kind, and ignores the value it
 * receives.
 */
package app.proxy;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

public final class CallbackDispatcher implements ValueCallback {
    public final int kind;
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceiveValue(Object valueObject) {
        // Kind 0 expects a CookieManager target and flushes it. Every other kind expects a
        // CookieSyncTask and runs it, so a target of the wrong type throws ClassCastException.
        switch (kind) {
            case 0:
                ((CookieManager) target).flush();
                break;
            default:
                ((CookieSyncTask) target).run();
                break;
        }
    }
}
