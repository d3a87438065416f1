/*
 * Click handler for settings views. Type 0 closes the activity; any other type calls the
 * activity's update checker with true, whereas the default branch of SettingsDialogTask passes
 * false.
 */
package app.proxy;

import android.view.View;

import com.nordevan.app.SettingsActivity;

/** 设置页的点击监听：类型 0 关闭页面，其余类型触发刷新。 */
public final class SettingsClickListener implements View.OnClickListener {
    public final int eventType;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int listenerType) {
        this.eventType = listenerType;
        this.activity = activity;
    }

    @Override
    public final void onClick(View widget) {
        switch (eventType) {
            case 0: {
                activity.finish();
                break;
            }
            default:
                activity.updateChecker.checkForUpdate(true);
        }
    }
}
