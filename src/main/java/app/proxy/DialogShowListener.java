/*
 * Wires up the positive button of an input dialog once the dialog is showing. Its listener is
 * replaced with InputClickListener kind 1, so that listener, rather than the default auto-dismiss,
 * decides when the dialog closes.
 */
package app.proxy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.nordevan.app.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
        public final MainActivity activity;
        public final AlertDialog dialog;
        public final EditText input;

        public DialogShowListener(MainActivity activity, AlertDialog dialog, EditText input) {
            this.activity = activity;
            this.dialog = dialog;
            this.input = input;
        }

        @Override
        public final void onShow(DialogInterface dialogInterface) {
            // getButton returns null until the dialog has been shown, which is why this runs in
            // onShow.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new InputClickListener(activity, this.input, dialog, 1));
        }
    }
