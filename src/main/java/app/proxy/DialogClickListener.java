/*
 * Handles a dialog button for the main activity: mode 0 opens the shop page, and any other mode
 * starts a logout unless one is already under way.
 */
package app.proxy;

import android.content.DialogInterface;

import com.nordevan.app.MainActivity;
import com.nordevan.app.PortalActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
        public final MainActivity activity;
        public final int mode;

        public DialogClickListener(MainActivity mainActivity, int n) {
            mode = n;
            activity = mainActivity;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int n) {
            if (mode != 0) {
                MainActivity mainActivity = activity;
                // loggingOut stops a second press from starting another logout. The incremented
                // sessionId goes to the StateUpdateTask on the I/O executor, while a MainMenuTask
                // with code 11 runs on the single executor.
                if (!mainActivity.loggingOut) {
                    mainActivity.resetTasks();
                    PortalActivity.resetPortalState(mainActivity);
                    mainActivity.loggingOut = true;
                    int session = ++mainActivity.sessionId;
                    mainActivity.connecting = false;
                    mainActivity.syncing = false;
                    mainActivity.showBlockingProgress(mainActivity.textFor("logout", "正在退出"),
                            "正在安全断开连接…");
                    ProxyConfig.singleExecutor.execute(new MainMenuTask(mainActivity, 11));
                    ProxyConfig.ioExecutor.execute(new StateUpdateTask(mainActivity, session, 2));
                }
            } else {
                activity.openUrl("/user/shop", "");
            }
        }
    }
