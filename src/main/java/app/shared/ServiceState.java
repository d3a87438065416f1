package app.shared;

import android.content.Context;
import android.content.SharedPreferences;

import app.proxy.PortalUtils;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account store behind SubscriptionClient, in one of two forms: built from a Context, data is
 * the SharedPreferences "oxygen_business"; built from a cookie list, data is an
 * ArrayList<JSONObject> of cookies (name, value, path, expires in ms with 0 for a session cookie,
 * secure).
 */
public final class ServiceState {
    /** Guards the read-merge-write of the stored "cookies". */
    public static final Object LOCK = new Object();

    public final Object data;

    public ServiceState(Context context) {
        this.data = context.getApplicationContext().getSharedPreferences("oxygen_business", Context.MODE_PRIVATE);
    }

    /** A malformed list counts as empty; cookies isValidCookie rejects at now are dropped. */
    public ServiceState(String cookiesJson, long now) {
        ArrayList<JSONObject> cookies = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(cookiesJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject cookie = array.optJSONObject(i);
                if (PortalUtils.isValidCookie(cookie, now)) {
                    cookies.add(cookie);
                }
            }
        } catch (JSONException exception) {
            cookies.clear();
        }
        this.data = cookies;
    }

    /** An http or https URI with a host, else IllegalArgumentException. */
    public static URI parse(String value) {
        URI uri = URI.create(value);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)
                || uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("not an http(s) URL: " + value);
        }
        return uri;
    }

    public static boolean sameHost(URI first, URI second) {
        return first.getHost() != null && first.getHost().equalsIgnoreCase(second.getHost());
    }

    private SharedPreferences prefs() {
        return (SharedPreferences) data;
    }

    // Without an explicit manual_backend flag, a non-empty stored backend counts as manual
    // (the same rule as PortalUtils.isSessionValid).
    private boolean isManual() {
        SharedPreferences p = prefs();
        return p.getBoolean("manual_backend", p.contains("backend") && !p.getString("backend", "").isEmpty());
    }

    public boolean hasCustomBase() {
        return isManual() && !prefs().getString("backend", "").isEmpty();
    }

    /** Same value and default as PortalUtils.isSessionValid, so a SessionKey built from it matches. */
    public String getBaseUrl() {
        return isManual()
                ? prefs().getString("backend", "https://api.backend.example")
                : prefs().getString("discovered_backend", "https://api.backend.example");
    }

    public void saveDiscovery(String base, long now) {
        prefs().edit().putString("discovered_backend", base).putLong("discovery_time", now).apply();
    }

    public boolean isLoggedIn() {
        return prefs().getBoolean("logged_in", false);
    }

    public String getUsername() {
        return prefs().getString("username", "");
    }

    /** A new session_revision closes portals opened under the old one. */
    public void saveLogin(String username, String userInfoJson) {
        SharedPreferences p = prefs();
        p.edit()
                .putString("username", username)
                .putString("user_info", userInfoJson)
                .putBoolean("logged_in", true)
                .putLong("session_revision", p.getLong("session_revision", 0L) + 1)
                .apply();
    }

    public void clearSession() {
        SharedPreferences p = prefs();
        p.edit()
                .putBoolean("logged_in", false)
                .remove("user_info")
                .remove("online_info")
                .remove("cookies")
                .putLong("session_revision", p.getLong("session_revision", 0L) + 1)
                .apply();
    }

    public void saveProfileUrl(String url) {
        prefs().edit().putString("profile_url", url).apply();
    }

    /** Logout: the session and the account's username and profile URL; backend settings stay. */
    public void clear() {
        clearSession();
        prefs().edit().remove("username").remove("profile_url").apply();
    }

    /**
     * Merges the Set-Cookie headers of a response from uri into the cookie list, when uri is on
     * base's host. Max-Age wins over Expires; Max-Age <= 0 or a past Expires removes the cookie.
     */
    public void addCookies(URI uri, URI base, Map<String, List<String>> headers, long now) {
        if (!sameHost(uri, base)) {
            return;
        }
        @SuppressWarnings("unchecked")
        ArrayList<JSONObject> cookies = (ArrayList<JSONObject>) data;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            for (String header : entry.getValue()) {
                String[] parts = header.split(";");
                int equals = parts[0].indexOf('=');
                if (equals <= 0) {
                    continue;
                }
                String name = parts[0].substring(0, equals).trim();
                String value = parts[0].substring(equals + 1).trim();
                String path = "/";
                boolean secure = false;
                Long maxAge = null;
                Long expiresAt = null;
                for (int i = 1; i < parts.length; i++) {
                    String part = parts[i].trim();
                    int eq = part.indexOf('=');
                    String key = (eq < 0 ? part : part.substring(0, eq)).trim();
                    String attr = eq < 0 ? "" : part.substring(eq + 1).trim();
                    if ("Path".equalsIgnoreCase(key)) {
                        path = attr.startsWith("/") ? attr : "/";
                    } else if ("Secure".equalsIgnoreCase(key)) {
                        secure = true;
                    } else if ("Max-Age".equalsIgnoreCase(key)) {
                        try {
                            maxAge = Long.parseLong(attr);
                        } catch (NumberFormatException ignored) {
                        }
                    } else if ("Expires".equalsIgnoreCase(key)) {
                        Long date = parseHttpDate(attr);
                        if (date != null) {
                            expiresAt = date;
                        }
                    }
                }
                long expires = 0L;
                boolean expired = false;
                if (maxAge != null) {
                    if (maxAge <= 0) {
                        expired = true;
                    } else {
                        expires = maxAge >= (Long.MAX_VALUE - now) / 1000 ? Long.MAX_VALUE : now + maxAge * 1000;
                    }
                } else if (expiresAt != null) {
                    if (expiresAt <= now) {
                        expired = true;
                    } else {
                        expires = expiresAt;
                    }
                }
                JSONObject cookie = new JSONObject();
                try {
                    cookie.put("name", name);
                    cookie.put("value", value);
                    cookie.put("path", path);
                    cookie.put("expires", expires);
                    cookie.put("secure", secure);
                } catch (JSONException exception) {
                    continue;
                }
                boolean keep = !expired && PortalUtils.isValidCookie(cookie, now);
                // A cookie with the same name and path is replaced in place, or removed.
                int index = -1;
                for (int i = 0; i < cookies.size(); i++) {
                    JSONObject old = cookies.get(i);
                    if (name.equals(old.optString("name")) && path.equals(old.optString("path", "/"))) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    if (keep) {
                        cookies.set(index, cookie);
                    } else {
                        cookies.remove(index);
                    }
                } else if (keep) {
                    cookies.add(cookie);
                }
            }
        }
    }

    // HTTP date forms: IMF-fixdate, RFC 850 (also the dashed four-digit year cookies use) and
    // asctime. Null when none fits.
    private static Long parseHttpDate(String text) {
        String[] patterns = {
                "EEE, dd MMM yyyy HH:mm:ss zzz",
                "EEE, dd-MMM-yy HH:mm:ss zzz",
                "EEE MMM d HH:mm:ss yyyy"
        };
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return format.parse(text).getTime();
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
