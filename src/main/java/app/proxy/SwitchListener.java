package app.proxy;

import android.widget.CompoundButton;
import android.widget.Switch;

import com.nordevan.app.SettingsActivity;

/** 轻量的开关监听器：运行时恢复开关状态，空闲时才保存。 */
public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final String prefKey; public final Switch switchView; public final SettingsActivity activity;
    
    public SwitchListener(SettingsActivity activity, Switch switchBtn, String key) { this.activity = activity; this.switchView = switchBtn; this.prefKey = key; }
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { int btnBack = SettingsActivity.defaultMode; SettingsActivity activity = this.activity; activity.getClass();
                    // While the VPN runs, the change is reverted to the stored value and nothing
                    // is saved. The reverting setChecked re-enters this listener once, and that
                    // call changes nothing.
                    if ((!PortalUtils.isVpnRunning())) {
                        android.content.SharedPreferences.Editor ed = ProxyConfig.getPrefs(activity).edit();
                        String key = prefKey;
                        ed.putBoolean(key, isChecked).apply();
                    } else { switchView.setChecked(PortalUtils.getBooleanSetting(activity, this.prefKey)); }
                }
}
