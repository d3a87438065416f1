/*
 * Applies newly fetched profile content while keeping the VPN tunnel consistent with the saved
 * profile. It runs only while generation still equals the activity's sessionId and compares the
 * content with the saved config file. Unchanged content only refreshes the owner, default group
 * and timestamp. Changed content stops a running tunnel, saves the profile, writes the metadata
 * and restarts the tunnel. On failure it tries to restore the previous profile and tunnel, stops
 * the tunnel if that also fails, and rethrows the original error; the result is always null.
 */
package app.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.nordevan.app.MainActivity;
import com.nordevan.app.MihomoVpnService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.json.JSONException;

public final class ProfileUpdateTask implements Callable<Object> {
    public final MainActivity activity;
    public final int generation;
    public final Context context;
    public final String profileContent;
    public final String profileOwner;
    public final String profileName;
    public final String profileUrl;

    public ProfileUpdateTask(
            MainActivity activity,
            int generation,
            Context context,
            String profileContent,
            String profileOwner,
            String profileName,
            String profileUrl) {
        this.activity = activity;
        this.generation = generation;
        this.context = context;
        this.profileContent = profileContent;
        this.profileOwner = profileOwner;
        this.profileName = profileName;
        this.profileUrl = profileUrl;
    }

    @Override
    public final Object call() throws PackageManager.NameNotFoundException, IOException, JSONException {
        // A stale task whose generation no longer matches sessionId does nothing and returns null.
        if (generation == activity.sessionId) {
            ProxyConfig.initCore(context);
            MihomoVpnService service = MihomoVpnService.instance;
            // The tunnel counts as running only when a service instance exists and the shared
            // status is "running". Only then is it stopped and restarted around the save.
            boolean running =
                    service != null && "running".equals(MihomoVpnService.status);
            SharedPreferences preferences = ProxyConfig.getPrefs(context);
            // The previous name, URL and owner are captured before anything changes, for use by
            // the rollback below.
            String previousName = preferences.getString("profile_name", "");
            String previousUrl = preferences.getString("profile_url", "");
            String previousOwner = preferences.getString("profile_owner", "");
            // Compare with the saved profile; an unchanged profile does not interrupt the VPN.
            String currentConfig = null;
            // With no config file, currentConfig stays null and the content counts as changed. A
            // later failure can then only restart the tunnel, not restore an old profile.
            if (ProxyConfig.getConfigFile(context).isFile()) {
                try (InputStream inputStream =
                        new FileInputStream(ProxyConfig.getConfigFile(context))) {
                    // An IOException while reading propagates before anything is stopped or saved,
                    // and try-with-resources closes the stream either way.
                    currentConfig = MainActivity.readLimited(inputStream);
                }
            }
            // Equality of the whole content string decides; any difference stops and restarts a
            // running tunnel.
            boolean contentChanged = currentConfig == null || !currentConfig.equals(profileContent);
            // Unchanged content still refreshes the metadata, so owner, default group and update
            // time reflect this fetch.
            if (!contentChanged) {
                preferences
                        .edit()
                        .putString("profile_owner", profileOwner)
                        .putString("default_group", activity.userInfo.optString("defaultProxy", ""))
                        .putLong("profile_updated", System.currentTimeMillis())
                        .apply();
                return null;
            }
            try {
                // The tunnel is stopped before the save replaces the profile it was started with.
                if (running) service.stopVpn(false);
                ProxyConfig.saveProfile(context, profileContent, profileName, profileUrl);
            } catch (Throwable error) {
                // The new profile was not saved; bring back a tunnel that was running.
                if (running) {
                    try {
                        service.restartWithCurrentNetwork();
                    } catch (Throwable restartFailure) {
                        service.stopVpn(true);
                    }
                }
                // The original error is rethrown after any recovery, so the caller still sees the
                // failure.
                throw error;
            }
            try {
                preferences
                        .edit()
                        .putString("profile_owner", profileOwner)
                        .putString("default_group", activity.userInfo.optString("defaultProxy", ""))
                        .putLong("profile_updated", System.currentTimeMillis())
                        .apply();
                // The restart happens only after the metadata edit has been queued.
                if (running) service.restartWithCurrentNetwork();
                return null;
            } catch (Throwable error) {
                // A previous config exists, so the old profile, name, URL and owner are written
                // back.
                if (currentConfig != null) {
                    try {
                        // Restore the previous profile and restart a tunnel that was running.
                        if (running) service.stopVpn(false);
                        ProxyConfig.saveProfile(context, currentConfig, previousName, previousUrl);
                        preferences.edit().putString("profile_owner", previousOwner).apply();
                        if (running) service.restartWithCurrentNetwork();
                    } catch (Throwable rollbackFailure) {
                        // Stop the tunnel if the previous profile cannot be restored.
                        if (service != null) service.stopVpn(true);
                    }
                } else if (running) {
                    // No previous config exists, so a running tunnel is only restarted on the
                    // profile just saved, and it is stopped if that restart fails.
                    try {
                        service.restartWithCurrentNetwork();
                    } catch (Throwable restartFailure) {
                        service.stopVpn(true);
                    }
                }
                throw error;
            }
        }
        return null;
    }
}
