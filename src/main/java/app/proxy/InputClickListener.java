/*
 * Handles two kinds of click, chosen by mode. Mode 0 copies the payload text shown in a TextView.
 * Any other mode reads pasted configuration from an EditText and starts an import.
 */
package app.proxy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordevan.app.MainActivity;

public final class InputClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Object payload;
    public final KeyEvent.Callback dialog;
    public final int mode;

    /**
     * payload and dialog are cast by mode: a String and a TextView for 0, an EditText and an
     * AlertDialog otherwise.
     */
    public InputClickListener(MainActivity mainActivity, Object object, KeyEvent.Callback callback, int n) {
        this.mode = n;
        this.activity = mainActivity;
        this.payload = object;
        this.dialog = callback;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
            default: {
                MainActivity mainActivity = this.activity;
                EditText editText = (EditText) this.payload;
                Dialog alertDialog = (AlertDialog) this.dialog;
                String config = editText.getText().toString();
                // Blank or whitespace-only input marks the field with an error and leaves the
                // dialog open. Otherwise the dialog closes and a ProfileImportTask runs on the I/O
                // executor with the current sessionId and, when logged in, the current user.
                if (config.trim().isEmpty()) {
                    editText.setError("请输入配置");
                } else {
                    alertDialog.dismiss();
                    int session = mainActivity.sessionId;
                    String account = mainActivity.isLoggedIn() ? mainActivity.getCurrentUser() : "";
                    ProxyConfig.ioExecutor.execute(new ProfileImportTask(mainActivity, config, "粘贴的配置", "", account, session));
                }
                break;
            }
            case 0: {
                this.activity.copyText((String) this.payload, (TextView) this.dialog);
            }
        }
    }
}
