/*
 * Applies a latency result to MainActivity only if the result is still current. The generation
 * must equal speedTestGeneration, requestId must equal sessionId, and the activity must not be
 * destroyed. Any stale or late result is dropped entirely, including its map entries and callback.
 */
package app.proxy;

import android.widget.TextView;

import com.nordevan.app.MainActivity;

public final class DeferredTextUpdate implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final int requestId;
    public final String key;
    public final long delay;
    public final String label;
    public final TextView view;
    public final UiTask callback;

    public DeferredTextUpdate(
            MainActivity activity,
            int generation,
            int requestId,
            String key,
            long delay,
            String label,
            TextView view,
            UiTask callback) {
        this.activity = activity;
        this.generation = generation;
        this.requestId = requestId;
        this.key = key;
        this.delay = delay;
        this.label = label;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (generation == activity.speedTestGeneration
                && requestId == activity.sessionId
                && !activity.isDestroyed()) {
            // Both maps are updated even when no view is attached, so the result is recorded
            // without a row to show it.
            activity.delayByNode.put(key, delay);
            activity.latencyByNode.put(key, label);
            if (view != null) {
                view.setText(label);
                view.setEnabled(true);
            }
            // The optional callback runs only after the maps and the view have been updated.
            if (callback != null) callback.run();
        }
    }
}
