package app.proxy;

import android.text.Html;
import android.text.Spanned;

public abstract class HtmlUtils {
    public static Spanned parseHtml(String string) {
        // This overload needs API 24. Flag 0 is FROM_HTML_MODE_LEGACY.
        return Html.fromHtml(string, 0);
    }
}
