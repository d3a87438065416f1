/*
 * Shows the outcome of background work on the activity, by kind. Kind 0 reports a failed login,
 * kind 1 a failed node list update, and any other kind opens a dialog with the current config
 * text. payload is typed Serializable because it carries either a Throwable or a String, and both
 * implement Serializable.
 */
package app.proxy;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.nordevan.app.MainActivity;

import java.io.Serializable;

public final class UiUpdateTask implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final Serializable payload;
    public final int kind;

    public UiUpdateTask(
            MainActivity activity,
            int requestId,
            Serializable payload,
            int kind) {
        this.activity = activity;
        this.requestId = requestId;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Results for an outdated session are dropped
        switch (kind) {
            case 0:
                if (requestId == activity.sessionId) {
                    activity.loggingIn = false;
                    activity.refreshLoginUi();
                    // The raw Throwable is turned into a user-facing message before it is
                    // displayed.
                    activity.showLoginMessage(ProxyConfig.friendlyErrorMessage((Throwable) payload));
                }
                return;
            case 1:
                if (requestId == activity.sessionId) {
                    activity.syncing = false;
                    activity.refreshHomeStatus();
                    activity.showError("更新节点列表失败", (Throwable) payload);
                }
                return;
            default:
                // The dialog appears only if the user is still on the profiles page with a ready
                // profile, so a late file read does not pop up over another page.
                if (requestId == activity.sessionId
                        && "profiles".equals(activity.pageName)
                        && activity.isProfileReady()) {
                    // Read-only multi-line view of the current config
                    TextView view = new EditText(activity);
                    view.setText((String) payload);
                    view.setTextSize(12.0F);
                    view.setMinLines(10);
                    view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    // A null key listener blocks typing while the text still sits in a multi-line
                    // EditText.
                    view.setKeyListener(null);
                    new AlertDialog.Builder(activity).setTitle("当前配置").setView(view)
                            .setPositiveButton("关闭", null).show();
                }
        }
    }
}
