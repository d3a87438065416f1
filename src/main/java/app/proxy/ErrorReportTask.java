/*
 * Maps an action code to an error title and shows it with the stored Throwable through
 * MainActivity.showError; ProfileActionTask posts it through the activity's handler when a
 * background step fails.
 */
package app.proxy;

import com.nordevan.app.MainActivity;

public final class ErrorReportTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final Throwable error;
    public ErrorReportTask(MainActivity activity, Throwable error, int action) {
        this.action = action;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        // Only the title varies: codes 0 and 2 share the import-failure title, 3 is route
        // switching, 4 mode switching, 5 download, and any other code falls to the generic
        // read-failure title.
        switch (action) {
            case 0: {
                activity.showError("导入失败", error);
                break;
            }
            case 1: {
                activity.showError("暂时无法读取线路", error);
                break;
            }
            case 2: {
                activity.showError("导入失败", error);
                break;
            }
            case 3: {
                activity.showError("切换线路失败", error);
                break;
            }
            case 4: {
                activity.showError("切换模式失败", error);
                break;
            }
            case 5: {
                activity.showError("下载失败", error);
                break;
            }
            default: {
                activity.showError("读取失败", error);
            }
        }
    }
}
