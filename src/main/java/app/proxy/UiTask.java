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

    public UiTask(Activity ui, Object result, int type) { this.activity = ui; this.payload = result; this.taskType = type; }

    @Override
    public final void run() { int mode = this.taskType; Activity ui = this.activity; Object data = this.payload;
    switch (mode) {
                        case 0: { int initialState = LaunchActivity.initialState;
                    ((LaunchActivity)ui).handleBootstrap((JSONObject) data); break; }
                        // Does nothing if the activity is finishing, destroyed or already showing
                        // a splash. An unused bitmap is then recycled to free its memory. A null
                        // image falls back to the default splash.
                        case 1: { LaunchActivity splash = (LaunchActivity) ui; final Bitmap image = (Bitmap) data; if (!((splash).finishing) && !((splash).isDestroyed()) && !((splash).splashShown)) { if (image == null) { splash.showSplash(true); } else { LaunchActivity host = splash;
                                                     FrameLayout binder = new FrameLayout(host);
                                                     final ImageView widget = new ImageView(host); widget.setScaleType(ImageView.ScaleType.CENTER_CROP); widget.setImageBitmap(image); widget.setContentDescription("启动图"); widget.setOnClickListener(new ActionClickListener(host, 0)); binder.addView(widget, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                                     host.skipText = new TextView(host); splash.skipText.setTextColor(Color.WHITE); splash.skipText.setTextSize(14); splash.skipText.setGravity(Gravity.CENTER); splash.skipText.setBackgroundColor(0x66000000); splash.skipText.setContentDescription("跳过启动图"); splash.skipText.setOnClickListener(new ActionClickListener(splash, 1));
                                                     // The skip button is 92×40 dp, pinned top-end with
                                                     // 16 dp margins.
                                                     FrameLayout.LayoutParams skipLayout = new FrameLayout.LayoutParams(splash.dpToPx(92), splash.dpToPx(40), Gravity.TOP | Gravity.END);
                                                     skipLayout.topMargin = splash.dpToPx(16); skipLayout.rightMargin = splash.dpToPx(16);
                                                     binder.addView(splash.skipText, skipLayout); splash.setContentView(binder); PortalUtils.applyEdgeToEdge(splash, binder); splash.updateSkipCountdown(); } } else if (image != null) image.recycle(); break; }
                        case 2: { MainActivity home = (MainActivity) ui; FrameLayout drawTarget = (FrameLayout) data;
                                     // Removes the layer only if it is still the current drawer,
                                     // so a late close cannot remove a newer one.
                                     if (home.drawerLayer == drawTarget) { home.homeLayer.removeView(drawTarget); home.drawerLayer = null; } break; }
                        case 3: { MainActivity fresh = (MainActivity) ui; final EditText includeInput = (EditText) data;
                                     fresh.importSubscription(includeInput.getText().toString()); break; }
                        // The counter is shared by parallel node tests. Only the task that brings
                        // it to zero clears the flag, repopulates the list and shows the toast, so
                        // this happens exactly once.
                        default: { MainActivity home = (MainActivity) ui; AtomicInteger left = (AtomicInteger) data;
                    if (left.decrementAndGet() == 0) { home.testingNodes = false; home.populateNodes(); home.toast("节点检测完成"); } } }
    }
}
