package app.shared;

import android.content.SharedPreferences;

import app.proxy.PortalUtils;

import shared.CookieOrigin;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The session a portal is bound to, read from the "oxygen_business" preferences of a
 * ServiceState. backend, username, loggedIn and revision are what PortalUtils.isSessionValid
 * compares.
 */
public final class SessionKey {
    public final String backend;
    public final String username;
    public final boolean loggedIn;
    public final long revision;
    // The URL the cookies belong to (the backend); mergeCookies parses it as the owner.
    public final String ownerUrl;
    // The stored "cookies" JSON text; PortalActivity reassigns it after a merge.
    public String cookies;
    // One per valid stored cookie, for CookieManager.setCookie.
    public final List<CookieOrigin> cookieOrigins = new ArrayList<>();
    public final boolean active;

    public SessionKey(ServiceState state) {
        SharedPreferences p = (SharedPreferences) state.data;
        backend = state.getBaseUrl();
        username = p.getString("username", "");
        loggedIn = state.isLoggedIn();
        revision = p.getLong("session_revision", 0L);
        ownerUrl = backend;
        cookies = p.getString("cookies", "[]");
        active = loggedIn;
        URI base;
        try {
            base = ServiceState.parse(backend);
        } catch (IllegalArgumentException exception) {
            return;
        }
        ServiceState jar = new ServiceState(cookies, System.currentTimeMillis());
        for (JSONObject cookie : (ArrayList<JSONObject>) jar.data) {
            String path = cookie.optString("path", "/");
            String url = PortalUtils.buildUri(base, path);
            if (url == null) {
                continue;
            }
            StringBuilder value = new StringBuilder();
            value.append(cookie.optString("name")).append('=').append(cookie.optString("value"));
            value.append("; Path=").append(path);
            if (cookie.optBoolean("secure")) {
                value.append("; Secure");
            }
            long expires = cookie.optLong("expires", 0L);
            if (expires != 0L) {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                value.append("; Expires=").append(format.format(new Date(expires)));
            }
            cookieOrigins.add(new CookieOrigin(url, value.toString()));
        }
    }

    /** Whose web data the WebViews hold: the username and the backend. */
    public String ownerId() {
        return username + "\n" + backend;
    }
}
