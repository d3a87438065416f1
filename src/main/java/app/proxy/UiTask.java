/*
 * Runs on the UI thread and applies a background result to a launch or main activity, chosen by
 * type. Type 0 passes bootstrap JSON to the launch activity; type 1 builds the image splash or
 * falls back to the plain one. Type 2 removes a drawer overlay, type 3 imports a subscription from
 * a text field, and the default counts down a shared node-test counter. The payload's class
 * depends on the type, so each branch casts it to the class it expects.
 */
package app.proxy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevan.app.LaunchActivity;
import com.nordevan.app.MainActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** 在界面线程上处理后台结果的简便包装器。 */
public final class UiTask implements Runnable {
    public final Activity activity;
    public final Object payload;
    public final int taskType;

    public UiTask(Activity activity, Object result, int type) {
        this.activity = activity;
        this.payload = result;
        this.taskType = type;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                ((LaunchActivity) activity).handleBootstrap((JSONObject) payload);
                break;
            }
            case 1: {
                LaunchActivity splash = (LaunchActivity) activity;
                final Bitmap image = (Bitmap) payload;
                // The image is drawn only while the activity is alive and no splash has been shown
                // yet. Otherwise a loaded bitmap is recycled to free its memory at once.
                if (!splash.finishing && !splash.isDestroyed() && !splash.splashShown) {
                    if (image == null) {
                        splash.showSplash(true);
                    } else {
                        FrameLayout root = new FrameLayout(splash);
                        final ImageView imageView = new ImageView(splash);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(image);
                        imageView.setContentDescription("启动图");
                        imageView.setOnClickListener(new ActionClickListener(splash, 0));
                        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        splash.skipText = new TextView(splash);
                        splash.skipText.setTextColor(Color.WHITE);
                        splash.skipText.setTextSize(14);
                        splash.skipText.setGravity(Gravity.CENTER);
                        // The ARGB value gives black at alpha 0x66, about 40% opaque.
                        splash.skipText.setBackgroundColor(0x66000000);
                        splash.skipText.setContentDescription("跳过启动图");
                        splash.skipText.setOnClickListener(new ActionClickListener(splash, 1));
                        // The skip button is 92 x 40 dp, in the top-right corner, 16 dp from the
                        // top and right edges.
                        FrameLayout.LayoutParams skipLayout = new FrameLayout.LayoutParams(splash.dpToPx(92), splash.dpToPx(40), Gravity.TOP | Gravity.END);
                        skipLayout.topMargin = splash.dpToPx(16);
                        skipLayout.rightMargin = splash.dpToPx(16);
                        root.addView(splash.skipText, skipLayout);
                        splash.setContentView(root);
                        PortalUtils.applyEdgeToEdge(splash, root);
                        // Called after setContentView, once skipText exists, so the countdown can
                        // show text on it.
                        splash.updateSkipCountdown();
                    }
                } else if (image != null) image.recycle();
                break;
            }
            case 2: {
                MainActivity home = (MainActivity) activity;
                FrameLayout drawer = (FrameLayout) payload;
                // Removes the drawer only if it is still the current one, so a late task cannot
                // take down a drawer opened after it.
                if (home.drawerLayer == drawer) {
                    home.homeLayer.removeView(drawer);
                    home.drawerLayer = null;
                }
                break;
            }
            case 3: {
                MainActivity home = (MainActivity) activity;
                final EditText urlInput = (EditText) payload;
                // The field text is read when this task runs, not when it was posted.
                home.importSubscription(urlInput.getText().toString());
                break;
            }
            default: {
                MainActivity home = (MainActivity) activity;
                AtomicInteger left = (AtomicInteger) payload;
                // Each finished node test decrements the shared counter. Only the call that
                // reaches exactly zero ends testing, refreshes the list and shows the toast. With
                // a counter of 3, the third task does this, and only once.
                if (left.decrementAndGet() == 0) {
                    home.testingNodes = false;
                    home.populateNodes();
                    home.toast("节点检测完成");
                }
            }
        }
    }
}
