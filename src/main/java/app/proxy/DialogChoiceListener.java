/*
 * Acts as the click handler for four dialogs, chosen by kind: proxy mode choice, per-app routing
 * packages, routing choice, and the update prompt. owner and data are cast per kind, so callers
 * must pair them correctly. The pairs are MainActivity with a String[] of modes, SettingsActivity
 * with a HashSet or a String[], and UpdateChecker with UpdateInfo.
 */
package app.proxy;

import android.content.Context;
import android.content.DialogInterface;

import com.nordevan.app.MainActivity;
import com.nordevan.app.PortalActivity;
import com.nordevan.app.SettingsActivity;

import java.util.HashSet;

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
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                dialog.dismiss();
                // which indexes the same array the dialog listed, so data must keep the dialog's
                // item order.
                String mode = ((String[]) data)[which];
                // Saving and applying the mode happens in ProxyModeTask kind 0, queued on
                // singleExecutor.
                ProxyConfig.singleExecutor.execute(new ProxyModeTask(activity, mode, 0));
                return;
            case 1:
                SettingsActivity settings = (SettingsActivity) owner;
                // While the VPN runs, the package set is left unchanged and this branch does not
                // dismiss the dialog.
                if (PortalUtils.isVpnRunning()) return;
                settings.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                        .putStringSet("routing_packages", (HashSet<String>) data).apply();
                settings.refreshSummaries();
                return;
            case 2:
                SettingsActivity routingSettings = (SettingsActivity) owner;
                if (PortalUtils.isVpnRunning()) {
                    dialog.dismiss();
                } else {
                    ProxyConfig.getPrefs(routingSettings).edit().putString("routing", ((String[]) data)[which]).apply();
                    routingSettings.refreshSummaries();
                    dialog.dismiss();
                }
                return;
            default:
                UpdateChecker checker = (UpdateChecker) owner;
                UpdateInfo update = (UpdateInfo) data;
                // which is ignored here; the button opens the update's download URL in
                // PortalActivity.
                PortalActivity.open(checker.activity, update.downloadUrl, "下载新版本");
        }
    }
}
