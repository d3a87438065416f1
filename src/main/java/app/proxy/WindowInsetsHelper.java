/*
 * Calls API 30 window methods that turn off decor fitting and set the light-bar appearance.
 */
package app.proxy;

import android.view.Window;
import android.view.WindowInsetsController;

/** Thin wrappers around window APIs added in API 30. */
public abstract class WindowInsetsHelper {
    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setBarsAppearance(WindowInsetsController wic, int value) {
        // The mask limits the change to the two light-bar bits, so a value of 0 clears both.
        wic.setSystemBarsAppearance(value, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
