package app.proxy;

import android.widget.TextView;

import com.nordevan.app.MainActivity;

/**
 * Applies one latency result on the UI side, but only if the latency run, the activity session and
 * the activity itself are all still current; otherwise the result and the callback are dropped.
 */
public final class DeferredTextUpdate implements Runnable {
    public final MainActivity activity;
    public final int session;
    public final int generation;
    public final String key;
    public final long timestamp;
    public final String label;
    public final TextView view;
    public final UiTask callback;

    public DeferredTextUpdate(
            MainActivity activity,
            int session,
            int generation,
            String key,
            long timestamp,
            String label,
            TextView view,
            UiTask callback) {
        this.activity = activity;
        this.session = session;
        this.generation = generation;
        this.key = key;
        this.timestamp = timestamp;
        this.label = label;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int session = this.session;
        int generation = this.generation;
        String key = this.key;
        long timestamp = this.timestamp;
        String label = this.label;
        TextView view = this.view;
        UiTask callback = this.callback;
        if (session == activity.speedTestGeneration
                && generation == activity.sessionId
                && !activity.isDestroyed()) {
            // Both maps get the same key, so they stay in step for each node.
            activity.delayByNode.put(key, Long.valueOf(timestamp));
            activity.latencyByNode.put(key, label);
            // With a null view the result is still recorded in both maps.
            if (view != null) {
                view.setText(label);
                view.setEnabled(true);
            }
            if (callback != null) callback.run();
        }
    }
}
