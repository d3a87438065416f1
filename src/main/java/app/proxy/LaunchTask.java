/*
 * Runs one launch-screen step, chosen by an integer type. Some steps work on the calling thread:
 * they start bootstrap handling, advance the skip countdown, show the plain splash, or leave for
 * the main screen. The other steps are meant to run in the background: they fetch notice data or
 * the splash bitmap, then post the result through the activity's handler as a UiTask. When the
 * fetch fails, the task posts type 6, which falls to the default branch and bootstraps with an
 * empty object.
 */
package app.proxy;

import android.graphics.Bitmap;
import android.os.Handler;

import com.nordevan.app.LaunchActivity;

import org.json.JSONObject;

/** 启动页的后台与界面任务，按类型分派。 */
public final class LaunchTask implements Runnable {
    public final int taskType;
    public final LaunchActivity activity;

    public LaunchTask(LaunchActivity activity, int type) {
        this.taskType = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                activity.handleBootstrap(new JSONObject());
                break;
            }
            case 1: {
                activity.updateSkipCountdown();
                break;
            }
            case 2: {
                Handler handler = activity.handler;
                try {
                    activity.store.resolveBaseUrl();
                    JSONObject bootstrap = activity.store.fetchNotice();
                    // UiTask type 0 passes this JSON to handleBootstrap on the handler's thread.
                    handler.post(new UiTask(activity, bootstrap, 0));
                } catch (Exception error) {
                    // Any failure, in either call above, takes this path.
                    handler.post(new LaunchTask(activity, 6));
                }
                break;
            }
            case 3: {
                activity.finishToMain("");
                break;
            }
            case 4: {
                Bitmap bitmap = null;
                try {
                    // If loading fails, bitmap stays null, and UiTask type 1 then falls back to
                    // the plain splash.
                    bitmap = activity.loadBitmap(activity.bootstrapAd.imageUrl);
                } catch (Exception ignored) {
                }
                activity.handler.post(new UiTask(activity, bitmap, 1));
                break;
            }
            case 5:
                // The plain splash appears only when no image splash exists (UiTask type 1 sets
                // skipText) and the activity is not finishing.
                if (activity.skipText == null && !activity.finishing) activity.showSplash(true);
                break;
            default: {
                activity.handleBootstrap(new JSONObject());
            }
        }
    }
}
