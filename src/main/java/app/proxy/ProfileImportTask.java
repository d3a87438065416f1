package app.proxy;

import android.os.Handler;

import com.nordevan.app.MainActivity;

/**
 * Queued on ioExecutor. It runs performLogin, then posts StateUpdateTask kind 4 on success or
 * ErrorReportTask kind 2 for any throwable.
 */
public final class ProfileImportTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final String title;
    public final String detail;
    public final String source;
    public final int requestId;

    public ProfileImportTask(
            MainActivity activity,
            String url,
            String title,
            String detail,
            String source,
            int requestId) {
        this.activity = activity;
        this.url = url;
        this.title = title;
        this.detail = detail;
        this.source = source;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        String url = this.url;
        String title = this.title;
        String detail = this.detail;
        String source = this.source;
        int requestId = this.requestId;
        MainActivity activity = this.activity;
        Handler handler = activity.handler;
        try {
            activity.performLogin(url, title, detail, source, requestId);
            handler.post(new StateUpdateTask(activity, requestId, 4));
        } catch (Throwable error) {
            handler.post(new ErrorReportTask(activity, error, 2));
        }
    }
}
