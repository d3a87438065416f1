/*
 * Wipes all WebView cookies and web storage. Cookie removal finishes asynchronously and then
 * flushes the store through CallbackDispatcher kind 0.
 */
package app.proxy;

import android.webkit.CookieManager;
import android.webkit.WebStorage;

public final class CookieClearTask implements Runnable {
    @Override
    public final void run() {
        CookieManager cookies = CookieManager.getInstance();
        // Flush the cookie store once removal completes.
        CallbackDispatcher afterClear = new CallbackDispatcher(0, cookies);
        cookies.removeAllCookies(afterClear);
        // Storage deletion starts right away, without waiting for the cookie removal callback.
        WebStorage.getInstance().deleteAllData();
    }
}
