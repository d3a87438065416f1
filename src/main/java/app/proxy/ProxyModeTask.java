/*
 * Switches the proxy mode in two steps, chosen by kind. Kind 0 saves the mode; when the VPN
 * service reports running, it also reapplies the global selection and sets the mode in the core.
 * It then posts kind 1 to the handler. Kind 1 refreshes the home status and shows a toast naming
 * the mode. A throwable in kind 0 is posted as ErrorReportTask kind 4, and kind 1 is then not
 * posted.
 */
package app.proxy;

import android.content.Context;

import bridge.Bridge;

import com.nordevan.app.MainActivity;
import com.nordevan.app.MihomoVpnService;

public final class ProxyModeTask implements Runnable {
    public final MainActivity activity;
    public final String mode;

    public final int kind;

    public ProxyModeTask(MainActivity activity, String mode, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    activity.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("mode", mode).apply();
                    if ("running".equals(MihomoVpnService.status)) {
                        ProxyConfig.applyGlobalSelection(activity, activity.proxyInfo, activity.currentProxy);
                        Bridge.setMode(mode);
                    }
                    activity.handler.post(new ProxyModeTask(activity, mode, 1));
                } catch (Throwable error) {
                    activity.handler.post(new ErrorReportTask(activity, error, 4));
                }
                return;
            default:
                activity.refreshHomeStatus();
                // Any mode other than global or direct is named as the smart mode in the toast.
                activity.toast("已切换为" + ("global".equals(mode)
                        ? "全局模式"
                        : "direct".equals(mode) ? "暂停代理" : "智能模式"));
        }
    }
}
