/*
 * Handles a click by action code: 0 and 1 send the LaunchActivity target on to the main screen, 0
 * with the bootstrap ad's target only if it is non-empty and 1 with an empty string, and other
 * codes flip a Switch unless the VPN is running.
 */
package app.proxy;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;

import com.nordevan.app.LaunchActivity;

public final class ActionClickListener implements View.OnClickListener {
        public final int action;
        public final KeyEvent.Callback target;

        /**
         * Callers must pass a LaunchActivity for codes 0 and 1 and a Switch for any other code,
         * because onClick casts the target by code.
         */
        public ActionClickListener(KeyEvent.Callback callback, int n) {
            action = n;
            target = callback;
        }

        @Override
        public void onClick(View view) {
            int n = action;
            if (n == 0) {
                var launchActivity = (LaunchActivity)target;
                if (!launchActivity.bootstrapAd.target.isEmpty()) {
                    launchActivity.finishToMain(launchActivity.bootstrapAd.target);
                }
            } else if (n == 1) {
                ((LaunchActivity)target).finishToMain("");
            } else {
                if (PortalUtils.isVpnRunning()) {
                    return;
                }
                var setting = (Switch)target;
                setting.setChecked(!setting.isChecked());
            }
        }
    }
