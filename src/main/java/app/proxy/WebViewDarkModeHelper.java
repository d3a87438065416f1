/*
 * Stops WebView from algorithmically darkening page content.
 */
package app.proxy;

import android.webkit.WebSettings;

public abstract class WebViewDarkModeHelper {

    public static void disableDarkening(WebSettings settings) {
        settings.setAlgorithmicDarkeningAllowed(false);
    }
}
