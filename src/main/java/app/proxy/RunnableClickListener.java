package app.proxy;

import android.view.View;

import com.nordevan.app.MainActivity;
import com.nordevan.app.SettingsActivity;

import app.shared.SubscriptionClient;

/**
 * Kinds 0 and 1 always run the action. Any other kind ignores the click while the VPN is running.
 */
public final class RunnableClickListener implements View.OnClickListener {
    public final Runnable action;

    public final int kind;

    public RunnableClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        Runnable action = this.action;
        switch (kind) {
            case 0:
                SubscriptionClient store = MainActivity.sharedStore;
                action.run();
                return;
            case 1:
                SubscriptionClient store2 = MainActivity.sharedStore;
                action.run();
                return;
            default:
                int requestId = SettingsActivity.defaultMode;
                if (PortalUtils.isVpnRunning()) return;
                action.run();
        }
    }
}
