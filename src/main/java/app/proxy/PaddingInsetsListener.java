/*
 * Pads a view by fixed base padding plus the combined system-bar, display-cutout and IME insets
 * each time window insets reach it; the base values are set once at construction.
 */
package app.proxy;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** Applies captured base padding plus current system-bar, cutout and IME insets. */
public final class PaddingInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public PaddingInsetsListener(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Insets in = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout()
            | WindowInsets.Type.ime());
        // Adds to the stored base rather than the view's current padding, so repeated dispatches
        // do not stack: base top 16 with a 24 px status bar stays 40, never 64.
        view.setPadding(
            this.left + in.left,
            this.top + in.top,
            this.right + in.right,
            this.bottom + in.bottom);
        return insets;
    }
}
