/*
 * Measures one node's delay and posts the outcome to the activity's handler as a
 * DeferredTextUpdate, which also carries the row label view and the shared UiTask callback. When
 * the VPN service reports running, the running core is asked directly. Otherwise the node is
 * tested against the saved config file. Generation and session checks stop work that belongs to a
 * superseded test round.
 */
package app.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import bridge.Bridge;

import com.nordevan.app.MainActivity;
import com.nordevan.app.MihomoVpnService;

import java.io.FileInputStream;
import java.io.InputStream;

public final class ProxyLatencyTask implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final int requestId;
    public final String name;
    public final TextView view;
    public final UiTask callback;

    public ProxyLatencyTask(
            MainActivity activity,
            int generation,
            int requestId,
            String name,
            TextView view,
            UiTask callback) {
        this.activity = activity;
        this.generation = generation;
        this.requestId = requestId;
        this.name = name;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Skip when a newer test round or session has started
        if (generation != activity.speedTestGeneration || requestId != activity.sessionId) return;
        long delay;
        String label;
        try {
            SharedPreferences preferences = activity.getSharedPreferences("app", Context.MODE_PRIVATE);
            String testUrl = preferences.getString("test_url", "https://www.gstatic.com/generate_204");
            if ("running".equals(MihomoVpnService.status)) {
                delay = Bridge.urlTest(name, testUrl, 5000);
            } else {
                try (InputStream input = new FileInputStream(ProxyConfig.getConfigFile(activity))) {
                    String yaml = MainActivity.readLimited(input);
                    // Checked again after the file read, because a new round or session may have
                    // begun in the meantime; an early return posts nothing.
                    if (generation != activity.speedTestGeneration || requestId != activity.sessionId) return;
                    delay = Bridge.testProfileProxy(yaml, name, testUrl, 5000);
                }
            }
            // For example, a delay of 123 becomes the label "123 ms".
            label = delay + " ms";
        } catch (Throwable error) {
            delay = -1;
            // Any failure gives delay -1, and the label depends on whether the friendly error text
            // mentions testing after connecting.
            label = ProxyConfig.friendlyErrorMessage(error).contains("连接后") ? "连接后测速" : "不通";
        }
        // Posted for both success and failure, together with the generation and session that were
        // captured when the test started.
        activity.handler.post(new DeferredTextUpdate(activity, generation, requestId, name, delay, label, view, callback));
    }
}
