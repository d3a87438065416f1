/*
 * Watches shared preferences and closes the portal when a session-related key changes and the
 * portal's session no longer validates.
 */
package app.proxy;

import android.content.SharedPreferences;

import app.shared.SessionKey;

import com.nordevan.app.PortalActivity;

public final class SessionPrefsListener
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final PortalActivity activity;

    public SessionPrefsListener(PortalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Any session-affecting change revalidates the portal's session.
        if ("session_revision".equals(key)
                || "backend".equals(key)
                || "discovered_backend".equals(key)
                || "logged_in".equals(key)) {
            SessionKey session = activity.session;
            // A portal without a session is left open. A null key, which can arrive when
            // preferences are cleared, matches none of the keys and is ignored.
            if (session != null && !PortalUtils.isSessionValid(activity, session)) {
                activity.finishPortal();
            }
        }
    }
}
