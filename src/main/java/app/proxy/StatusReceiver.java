/*
 * Receives VPN status broadcasts and refreshes the host screen, with kind choosing which screen
 * type the host is.
 */
package app.proxy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordevan.app.MainActivity;
import com.nordevan.app.MihomoVpnService;
import com.nordevan.app.SettingsActivity;

public final class StatusReceiver extends BroadcastReceiver {
    public final int kind;
    public final Activity host;

    public StatusReceiver(Activity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Kind 0 requires a MainActivity host and other kinds require a SettingsActivity, so a
        // host of the wrong type throws ClassCastException. Detailed status loads only while the
        // VPN is running.
        switch (kind) {
            case 0:
                {
                    MainActivity main = (MainActivity) host;
                    main.refreshHomeStatus();
                    if ("running".equals(MihomoVpnService.status)) main.loadStatus(false);
                    break;
                }
            default:
                {
                    SettingsActivity settings = (SettingsActivity) host;
                    settings.updateVpnState();
                    break;
                }
        }
    }
}
