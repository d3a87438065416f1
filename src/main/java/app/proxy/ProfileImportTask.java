/*
 * Carries everything installProfile needs for one import. It forwards requestId to the result
 * task, so StateUpdateTask kind 4 can ignore the result once the session has changed.
 */
package app.proxy;

import android.os.Handler;

import com.nordevan.app.MainActivity;

/**
 * Queued on ioExecutor. It runs installProfile, then posts StateUpdateTask kind 4 on success or
 * ErrorReportTask kind 2 for any throwable.
 */
public final class ProfileImportTask implements Runnable {
    public final MainActivity activity;
    public final String content;
    public final String title;
    public final String url;
    public final String owner;
    public final int requestId;

    public ProfileImportTask(
            MainActivity activity,
            String content,
            String title,
            String url,
            String owner,
            int requestId) {
        this.activity = activity;
        this.content = content;
        this.title = title;
        this.url = url;
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        Handler handler = activity.handler;
        // Catching Throwable means errors as well as exceptions are reported through
        // ErrorReportTask instead of escaping the executor thread.
        try {
            activity.installProfile(content, title, url, owner, requestId);
            handler.post(new StateUpdateTask(activity, requestId, 4));
        } catch (Throwable error) {
            handler.post(new ErrorReportTask(activity, error, 2));
        }
    }
}
