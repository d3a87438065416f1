package app.proxy;

import android.content.Context;
import android.content.DialogInterface;

import com.nordevan.app.MainActivity;
import com.nordevan.app.PortalActivity;
import com.nordevan.app.SettingsActivity;

import java.util.HashSet;

import app.shared.SubscriptionClient;

/**
 * kind picks the dialog. 0 is the proxy mode list, 1 saves the routed package set, 2 is the
 * routing choice, and any other kind opens the update download.
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final Object data;

    public final int kind;

    public DialogChoiceListener(Object owner, Object data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object data = this.data;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                SubscriptionClient store = MainActivity.sharedStore;
                MainActivity activity = (MainActivity) owner;
                activity.getClass();
                dialog.dismiss();
                // which is the index of the tapped item in the String[] passed as data.
                String mode = ((String[]) data)[which];
                ProxyConfig.singleExecutor.execute(new ProxyModeTask(activity, mode, 0));
                return;
            case 1:
                int defaultMode = SettingsActivity.defaultMode;
                SettingsActivity settings = (SettingsActivity) owner;
                settings.getClass();
                // Routing is left unchanged while the VPN runs. Kind 1 never dismisses the dialog.
                // Kind 2 dismisses it in both cases.
                if (PortalUtils.isVpnRunning()) return;
                settings.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                        .putStringSet("routing_packages", (HashSet<String>) data).apply();
                settings.refreshSummaries();
                return;
            case 2:
                int requestId = SettingsActivity.defaultMode;
                SettingsActivity settings2 = (SettingsActivity) owner;
                settings2.getClass();
                if (PortalUtils.isVpnRunning()) {
                    dialog.dismiss();
                } else {
                    ProxyConfig.getPrefs(settings2).edit().putString("routing", ((String[]) data)[which]).apply();
                    settings2.refreshSummaries();
                    dialog.dismiss();
                }
                return;
            default:
                UpdateChecker checker = (UpdateChecker) owner;
                checker.getClass();
                UpdateInfo update = (UpdateInfo) data;
                String url = update.downloadUrl;
                PortalActivity.open(checker.activity, url, "下载新版本");
        }
    }
}
