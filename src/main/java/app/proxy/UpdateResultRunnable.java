/*
 * Delivers a finished check on the main thread. It clears the in-progress flag, puts the result in
 * UpdateChecker's pending fields and, if a checker is current, shows the result and reschedules.
 * With no current checker, the result waits for the next attach.
 */
package app.proxy;

public final class UpdateResultRunnable implements Runnable {
        public final UpdateInfo info;
        public final String error;
        public final boolean showError;

        public UpdateResultRunnable(UpdateInfo info, String error, boolean showError) {
            this.info = info;
            this.error = error;
            this.showError = showError;
        }

        @Override
        public void run() {
            UpdateChecker.updateState.inProgress = false;
            UpdateChecker.pendingInfo = info;
            UpdateChecker.pendingError = error;
            UpdateChecker.pendingShowError = showError;
            UpdateChecker updateChecker = UpdateChecker.currentChecker.get();
            if (updateChecker != null) {
                updateChecker.showPendingResult();
                updateChecker.scheduleCheck();
            }
        }
    }
