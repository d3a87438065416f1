/*
 * Lets the main activity move on to its pending notice once the dialog it was showing has been
 * dismissed.
 */
package app.proxy;

import android.content.DialogInterface;

import com.nordevan.app.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
        public final MainActivity activity;

        public DismissListener(MainActivity mainActivity) {
            activity = mainActivity;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            var mainActivity = activity;
            // The reference is cleared first, so showPendingNotice sees no active dialog.
            mainActivity.activeDialog = null;
            mainActivity.showPendingNotice();
        }
    }
