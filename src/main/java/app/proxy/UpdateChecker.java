/*
 * Coordinates update checks across activities. Static fields shared by every instance hold the
 * check schedule and the latest undelivered result. currentChecker weakly references the one
 * instance allowed to check and to display results. attach makes an instance current, shows any
 * result that arrived in the meantime, and requests an automatic check. Results come back through
 * UpdateResultRunnable, which fills the pending fields and then calls showPendingResult and
 * scheduleCheck on the current instance. release cancels the instance's posted check and dismisses
 * its dialog.
 */
package app.proxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.widget.Toast;

import com.nordevan.app.MainActivity;

import java.lang.ref.WeakReference;

public final class UpdateChecker {
        public static final Handler mainHandler = new Handler(Looper.getMainLooper());
        public static final UpdateParser updateState = new UpdateParser();
        /**
         * A weak reference lets a finished activity's checker be collected. When get() returns
         * another instance or null, checkForUpdate and scheduleCheck do nothing for this one.
         */
        public static WeakReference<UpdateChecker> currentChecker = new WeakReference<>(null);
        /**
         * The pending fields hold a result until a checker consumes it in showPendingResult, which
         * clears them after reading.
         */
        public static UpdateInfo pendingInfo;
        public static String pendingError;
        public static boolean pendingShowError;
        public final Activity activity;
        /**
         * The same runnable instance is both posted and removed, so removeCallbacks on it cancels
         * this checker's scheduled check.
         */
        public final SettingsDialogTask checkTask = new SettingsDialogTask(2, this);
        public AlertDialog dialog;

        public UpdateChecker(Activity activity) {
            this.activity = activity;
        }

        public void attach() {
            UpdateChecker updateChecker = currentChecker.get();
            if (updateChecker != null) {
                // The previous checker's scheduled task is cancelled so only one timer stays
                // pending.
                mainHandler.removeCallbacks(updateChecker.checkTask);
            }
            currentChecker = new WeakReference<UpdateChecker>(this);
            this.showPendingResult();
            this.checkForUpdate(false);
        }

        public void checkForUpdate(boolean manual) {
            if (currentChecker.get() != this) {
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            var updateState = UpdateChecker.updateState;
            // A check starts only when none is in flight and the call is manual, the first check,
            // or due. For example, a manual call while a check is running only shows a wait toast
            // and reschedules.
            if (!updateState.inProgress && (manual || !updateState.checked || now >= updateState.nextCheckTime)) {
                updateState.inProgress = true;
                updateState.checked = true;
                // next automatic check in six hours
                updateState.nextCheckTime = now + 21600000L;
                if (manual) {
                    Toast.makeText(activity, "正在检查更新…", Toast.LENGTH_SHORT).show();
                }
                var subscriptionClient = MainActivity.getStore(activity);
                ProxyConfig.ioExecutor.execute(new UpdateCheckTask(subscriptionClient, manual));
                // checkTask is reposted for when the next automatic check is due.
                this.scheduleCheck();
            } else {
                if (manual) {
                    Toast.makeText(activity, "正在检查更新，请稍候", Toast.LENGTH_SHORT).show();
                }
                this.scheduleCheck();
            }
        }

        public void release() {
            mainHandler.removeCallbacks(this.checkTask);
            if (currentChecker.get() == this) {
                currentChecker.clear();
            }
            if (dialog != null) {
                dialog.dismiss();
                this.dialog = null;
            }
        }

        public void scheduleCheck() {
            var handler = mainHandler;
            var runnable = this.checkTask;
            handler.removeCallbacks(runnable);
            if (currentChecker.get() != this) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // The delay is the time left until nextCheckTime, but at least one second. For
            // example, a check that was due 500 ms ago is posted 1000 ms out, so an overdue check
            // cannot be reposted in a tight loop.
            handler.postDelayed(runnable, Math.max(1000L, updateState.nextCheckTime - now));
        }

        public void showPendingResult() {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            var updateInfo = pendingInfo;
            var error = pendingError;
            // Pending values are read and cleared up front, so each result is handled at most
            // once, even when nothing is displayed.
            boolean showError = pendingShowError;
            pendingInfo = null;
            pendingError = null;
            pendingShowError = false;
            // An error opens a dialog only for manual checks, and automatic failures are dropped.
            // In the same way, an up-to-date result shows a toast only when the check was manual.
            if (error != null) {
                if (showError) {
                    AlertDialog alertDialog = this.dialog;
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    (this.dialog = new AlertDialog.Builder(activity).setTitle("检查更新失败").setMessage(error).setPositiveButton("知道了", null).create()).show();
                }
                return;
            }
            if (updateInfo == null) {
                return;
            }
            if (!updateInfo.available) {
                if (showError) {
                    Toast.makeText(activity, "当前已是最新版本 1.0.2", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            AlertDialog alertDialog = this.dialog;
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("发现新版本");
            String description = updateInfo.description;
            (this.dialog = builder.setMessage((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? HtmlUtils.parseHtml(description) : Html.fromHtml(description)).toString())
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("前往下载", new DialogChoiceListener(this, updateInfo, 3)).create()).show();
        }
    }
