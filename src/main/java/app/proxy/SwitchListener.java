/*
 * Links a switch to one boolean preference. While the VPN is idle, each change is saved at once.
 * While it runs, the change is undone by restoring the switch from the stored setting.
 */
package app.proxy;

import android.widget.CompoundButton;
import android.widget.Switch;

import com.nordevan.app.SettingsActivity;

/** 轻量的开关监听器：运行时恢复开关状态，空闲时才保存。 */
public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final String prefKey;
    public final Switch switchView;
    public final SettingsActivity activity;

    public SwitchListener(SettingsActivity activity, Switch switchView, String key) {
        this.activity = activity;
        this.switchView = switchView;
        this.prefKey = key;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!PortalUtils.isVpnRunning()) {
            ProxyConfig.getPrefs(activity).edit().putBoolean(prefKey, isChecked).apply();
        } else {
            // setChecked calls this listener again only if the state actually changes. With the
            // VPN still running, that second call restores the same value, so the loop stops after
            // one round.
            switchView.setChecked(PortalUtils.getBooleanSetting(activity, this.prefKey));
        }
    }
}
