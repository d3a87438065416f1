/*
 * Adapts a Runnable to a view click. Kinds 0 and 1 run it unconditionally, and any other kind runs
 * it only while PortalUtils reports that the VPN is not running.
 */
package app.proxy;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final Runnable action;

    public final int kind;

    public RunnableClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                action.run();
                return;
            case 1:
                action.run();
                return;
            default:
                if (PortalUtils.isVpnRunning()) return;
                action.run();
        }
    }
}
