package app.proxy;

import android.net.VpnService;

/** Thin wrapper around a VpnService.Builder API added in API 29. */
public abstract class VpnBuilderHelper {
    /**
     * Call only on API 29 or later, since older Builders lack this method.
     */
    public static void setMetered(VpnService.Builder builder, boolean metered) {
        builder.setMetered(metered);
    }
}
