/*
 * Converts HTML markup to styled text with legacy-mode parsing.
 */
package app.proxy;

import android.text.Html;
import android.text.Spanned;

public abstract class HtmlUtils {
    public static Spanned parseHtml(String string) {
        // This overload needs API 24.
        return Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
    }
}
