package app.proxy;

import android.view.View;

import com.nordevan.app.SettingsActivity;

/** 设置页的点击监听：类型 0 关闭页面，其余类型触发刷新。 */
public final class SettingsClickListener implements View.OnClickListener {
    public final int eventType; public final SettingsActivity ui;
    public SettingsClickListener(SettingsActivity activity, int listenerType) { this.eventType = listenerType; this.ui = activity; }
    @Override
    public final void onClick(View widget) { SettingsActivity activity = this.ui; int mode = this.eventType;
    // Any nonzero type, not only 1, falls through to a refresh with true.
    switch (mode) {
                        case 0: { int btnBack = SettingsActivity.defaultMode;
                    activity.finish(); break;
                }
                        default: activity.lifecycle.checkForUpdate(true); } }
 }
