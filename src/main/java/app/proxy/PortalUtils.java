/*
 * Static helpers for the portal screen and the proxy service: edge-to-edge window setup and bar
 * styling, reconciling a stored cookie list with captured Cookie headers, session checks against
 * stored preferences, the runtime settings JSON, and IPv4 range-to-CIDR arithmetic. mergeCookies
 * relies on isValidCookie to filter, buildUri to key headers and hasForbiddenChars to screen
 * values. No state is kept here; preferences and the service status are read on each call.
 */
package app.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;

import app.shared.SessionKey;
import app.shared.ServiceState;

import com.nordevan.app.MihomoVpnService;
import com.nordevan.app.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure helpers shared by the portal activity and its collaborators. */
public abstract class PortalUtils {
    /**
     * Draws the content edge to edge and picks light or dark system bar icons. On API 30+
     * the root view is padded by the current insets on top of its own padding.
     */
    public static void applyEdgeToEdge(Activity activity, ViewGroup root) {
        root.setBackgroundColor(activity.getColor(R.color.backgroundColor));
        boolean light = activity.getResources().getBoolean(R.bool.lightSystemBars);
        // API 30 and later use controller appearance bits and an insets listener; older releases
        // fall through to the system UI visibility flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.disableFitSystemWindows(activity.getWindow());
            WindowInsetsController wic = activity.getWindow().getInsetsController();
            if (wic != null) {
                WindowInsetsHelper.setBarsAppearance(wic,
                    light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
            }
            // Padding is the XML baseline; capture it before insets can accumulate.
            int l = root.getPaddingLeft();
            int t = root.getPaddingTop();
            int r = root.getPaddingRight();
            int b = root.getPaddingBottom();
            root.setOnApplyWindowInsetsListener(
                new PaddingInsetsListener(l, t, r, b));
            // Requests a fresh insets dispatch so the listener pads the root with the current
            // insets.
            root.requestApplyInsets();
            return;
        }
        // Only the light-bar bits are set or cleared; other visibility flags read from the decor
        // view are kept.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        flags = light
            ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag is only changed on API 27 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            flags = light
                ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Rebuilds the stored cookie list: drops invalid or expired cookies, and where a cookie
     * still has its original value, takes the value from the raw Cookie header of its URI.
     */
    public static String mergeCookies(
        String currentUrl,
        String source,
        String stored,
        LinkedHashMap<String, String> raw,
        long now
    ) {
        // An unparsable current URL returns the stored list unchanged.
        URI owner;
        try {
            owner = ServiceState.parse(currentUrl);
        } catch (IllegalArgumentException ex) {
            return stored;
        }
        JSONArray old;
        // Malformed JSON in either list counts as empty, so a bad snapshot keeps every valid
        // stored cookie as is and a bad stored list yields "[]".
        try { old = new JSONArray(source); } catch (JSONException ex) { old = new JSONArray(); }
        JSONArray fresh;
        try { fresh = new JSONArray(stored); } catch (JSONException ex) { fresh = new JSONArray(); }
        JSONArray out = new JSONArray();
        for (int i = 0; i < fresh.length(); i++) {
            JSONObject cookie = fresh.optJSONObject(i);
            if (!isValidCookie(cookie, now)) continue;
            String name = cookie.optString("name");
            String path = cookie.optString("path", "/");
            JSONObject original = null;
            // Takes the first snapshot cookie with the same name and path, a missing path read as
            // "/".
            for (int j = 0; j < old.length(); j++) {
                JSONObject item = old.optJSONObject(j);
                if (item != null
                    && name.equals(item.optString("name"))
                    && path.equals(item.optString("path", "/"))) {
                    original = item;
                    break;
                }
            }
            String key = buildUri(owner, path);
            // The stored cookie is kept unchanged when it has no snapshot match, no URI key, no
            // captured header, or a value different from the snapshot's.
            if (original == null || key == null || !raw.containsKey(key)
                || !cookie.optString("value").equals(original.optString("value"))) {
                out.put(cookie);
                continue;
            }
            String header = raw.get(key);
            LinkedHashMap<String, String> values = new LinkedHashMap<>();
            // Splits the header into trimmed name=value pairs on ';'; parts without '=' or
            // starting with it are skipped, and the first of duplicate names wins, so "sid=a;
            // sid=b" yields a.
            if (header != null) for (String part : header.split(";")) {
                int equals = part.indexOf('=');
                if (equals > 0) {
                    String n = part.substring(0, equals).trim();
                    if (!values.containsKey(n)) {
                        values.put(n, part.substring(equals + 1).trim());
                    }
                }
            }
            if (!values.containsKey(name)) {
                // A cookie whose name is absent from the header is dropped from the result.
                continue;
            }
            String value = values.get(name);
            if (hasForbiddenChars(value)) {
                // A header value with CR or LF keeps the stored cookie; ';' cannot occur after the
                // split.
                out.put(cookie);
                continue;
            }
            try {
                // Copies via a JSON round trip so the stored cookie object itself is not modified.
                JSONObject updated = new JSONObject(cookie.toString());
                updated.put("value", value);
                out.put(updated);
            } catch (JSONException ex) {
                out.put(cookie);
            }
        }
        return out.toString();
    }

    /**
     * Null counts as forbidden, as do the ';' separator and CR or LF.
     */
    public static boolean hasForbiddenChars(String value) {
        return value == null || value.indexOf(';') >= 0
            || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0;
    }

    public static String buildUri(URI owner, String path) {
        try {
            return new URI(owner.getScheme(), null, owner.getHost(), owner.getPort(),
                path, null, null).toASCIIString();
        } catch (URISyntaxException ex) {
            return null;
        }
    }

    public static boolean isValidCookie(JSONObject cookie, long now) {
        // An expires of 0 or absent means no expiry; otherwise the cookie is invalid once expires
        // is at or before now, so both must use the same unit.
        if (cookie == null || (cookie.optLong("expires") != 0L && cookie.optLong("expires") <= now)) {
            return false;
        }
        String name = cookie.optString("name");
        String path = cookie.optString("path", "/");
        // The name must be a non-empty run of HTTP token characters, and the path must be absolute
        // with no '?', '#', ';', CR or LF.
        return name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
            && !hasForbiddenChars(cookie.optString("value"))
            && path.startsWith("/") && !hasForbiddenChars(path)
            && path.indexOf('?') < 0 && path.indexOf('#') < 0;
    }

    public static boolean isSessionValid(Context app, SessionKey bound) {
        SharedPreferences p = app.getApplicationContext()
            .getSharedPreferences("oxygen_business", Context.MODE_PRIVATE);
        // Without an explicit manual_backend flag, a non-empty stored backend counts as manual;
        // otherwise the discovered backend is compared.
        boolean manual = p.getBoolean("manual_backend",
            p.contains("backend") && !p.getString("backend", "").isEmpty());
        String backend = manual
            ? p.getString("backend", "https://api.backend.example")
            : p.getString("discovered_backend", "https://api.backend.example");
        // The bound session stays valid only while backend, username, login state and session
        // revision all match the stored values; a bumped revision alone invalidates it.
        return bound.backend.equals(backend)
            && bound.username.equals(p.getString("username", ""))
            && bound.loggedIn == p.getBoolean("logged_in", false)
            && bound.revision == p.getLong("session_revision", 0L);
    }

    public static String userAgent(String version) { return "ExampleApp-Android/" + version; }

    /** Builds the runtime settings JSON from the DNS preferences and system DNS servers. */
    public static String buildConfigJson(Context context, List<String> systemDnsServers)
        throws org.json.JSONException {
        return new JSONObject()
            .put("dnsHijacking", getBooleanSetting(context, "dns_hijacking"))
            .put("overrideDns", getBooleanSetting(context, "override_dns"))
            .put("appendSystemDns", getBooleanSetting(context, "auto_add_system_dns"))
            .put("systemDns", new JSONArray(systemDnsServers))
            .put("userAgent", userAgent("1.0.2"))
            .toString();
    }

    /**
     * Unset settings default to true, except override_dns and auto_add_system_dns, which default
     * to false.
     */
    public static boolean getBooleanSetting(Context context, String key) {
        return ProxyConfig.getPrefs(context)
            .getBoolean(key, !"override_dns".equals(key) && !"auto_add_system_dns".equals(key));
    }

    public static boolean isVpnRunning() {
        // Any status other than "stopped" counts as running.
        return !"stopped".equals(MihomoVpnService.status);
    }

    /** Splits an inclusive range into CIDR blocks, choosing the largest aligned block each step. */
    public static void addRangeBlocks(ArrayList<IpAddress> out, long start, long end) {
        while (start <= end) {
            // Each block is the largest power of two that divides start and fits the remaining
            // range; start 0 divides every size, so it begins at 2^32.
            long block = start == 0 ? 1L << 32 : Long.lowestOneBit(start);
            while (block > end - start + 1) {
                block >>>= 1;
            }
            // The prefix is 32 minus log2 of the block; 10..20 yields 10/31, 12/30, 16/30 and
            // 20/32.
            out.add(new IpAddress(start, 32 - Long.numberOfTrailingZeros(block)));
            start += block;
        }
    }

    /** Absolute inclusive IPv4 range for one CIDR block. */
    public static long[] cidrRange(long address, int prefix) {
        // The block spans 2^(32-prefix) addresses, so prefix 24 ends 255 above address; address is
        // used as given, not masked to the block boundary.
        return new long[] { address, address + (1L << (32 - prefix)) - 1L };
    }
}
