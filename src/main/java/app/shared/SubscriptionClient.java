/*
 * Talks to the service backend: picks a base URL, then logs in, reads account, notice and config
 * JSON, and downloads subscription configs. Results are cached in the SharedPreferences held by
 * the ServiceState store. The base URL comes from storage, or from the discovery endpoints at most
 * once a day. Every network call goes through request(), which follows redirects by hand, blocks
 * HTTPS-to-HTTP hops, sends stored cookies only to the base host and caps the body size. JSON
 * envelopes carrying a code field go through checkResponse, which throws SubscriptionException for
 * anything but 200. The synchronized fetch methods lock this instance, so login, discovery and
 * downloads on one client never interleave.
 */
package app.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.proxy.PortalUtils;

public final class SubscriptionClient {

    /**
     * resolveBaseUrl tries these in order, and the first one whose body decodes becomes the base.
     */
    public static final String[] discoveryUrls = {
            "https://discovery-a.example/v1/init",
            "https://discovery-b.example/v1/init"
    };

    /**
     * Epoch millis before which discovery is not retried; it is set 30 seconds ahead once every
     * endpoint has failed. It is not persisted, so a new instance starts with no backoff.
     */
    public long nextDiscoveryRetry;
    public final ServiceState store;
    public final String versionName;
    public final String versionCode;
    public final TaskLimiter requestGate;

    /**
     * Reads the version name and code from PackageManager, keeping the built-in defaults if the
     * lookup throws NameNotFoundException. From API 28 the long version code is read, below that
     * the int field.
     */
    public SubscriptionClient(Context context) {
        this.store = new ServiceState(context);
        String name = "1.0.2";
        String code = Integer.toString(10002);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName keeps the default name but still takes the package's code.
            if (info.versionName != null) {
                name = info.versionName;
            }
            long number = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
            code = Long.toString(number);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        this.versionName = name;
        this.versionCode = code;
        this.requestGate = new TaskLimiter();
    }

    /**
     * Returns the stored base without any network access in four cases: a custom base is set, the
     * user is logged in, discovery succeeded in the last 24 hours, or the backoff window is still
     * open. For example, with discovery saved at t and now = t + 3 h, 3 h is under 86,400,000 ms,
     * so the stored base is returned.
     */
    public final synchronized String resolveBaseUrl() {
        long now = System.currentTimeMillis();
        if (store.hasCustomBase() || store.isLoggedIn()) {
            return store.getBaseUrl();
        }
        long checkedAt = ((SharedPreferences) store.data).getLong("discovery_time", 0L);
        // now >= checkedAt rejects a saved time in the future, such as after a clock change, and
        // forces a fresh discovery.
        if (checkedAt > 0 && now >= checkedAt && now - checkedAt < 86_400_000) {
            return store.getBaseUrl();
        }
        if (now < nextDiscoveryRetry) {
            return store.getBaseUrl();
        }
        for (String value : discoveryUrls) {
            try {
                // Mode 1 sends no cookies or version headers, uses 8 s timeouts and accepts at
                // most 8 KiB.
                String encoded = request(parseUri(value), null, 1);
                String base = PayloadDecoder.decodeDiscovery(encoded);
                // Saving with now starts the 24-hour window checked above.
                store.saveDiscovery(base, now);
                return base;
            } catch (IOException ignored) {
                // try the next discovery endpoint
            }
        }
        // Back off before repeating discovery after every endpoint failed.
        nextDiscoveryRetry = now + 30_000;
        return store.getBaseUrl();
    }

    /**
     * The path is appended to the base as plain text, so slashes must already line up.
     */
    public final URI resolveApiUri(String path) throws IOException {
        return parseUri(resolveBaseUrl() + path);
    }

    /**
     * required=false, so a body without a code field is cached and returned whole;
     * readCachedJson("boot_config") reads it back later.
     */
    public final synchronized JSONObject fetchBootConfig() throws IOException {
        JSONObject result = requestJson("/v1/config", false);
        ((SharedPreferences) store.data).edit().putString("boot_config", result.toString()).apply();
        return result;
    }

    /**
     * Yields an empty object when the key is absent or the stored text is not a JSON object.
     */
    public final JSONObject readCachedJson(String key) {
        try {
            return new JSONObject(((SharedPreferences) store.data).getString(key, "{}"));
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    /**
     * Reads what fetchUserInfo cached, or an empty object if nothing valid is stored.
     */
    public final JSONObject readUserInfo() {
        try {
            return new JSONObject(((SharedPreferences) store.data).getString("user_info", "{}"));
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    /**
     * required=true, so the notice must arrive as an envelope with a code field.
     */
    public final synchronized JSONObject fetchNotice() throws IOException {
        JSONObject result = requestJson("/v1/broadcast", true);
        ((SharedPreferences) store.data).edit().putString("notice", result.toString()).apply();
        return result;
    }

    /**
     * Rejects a blank username or an empty password before any network use. The login path can be
     * overridden through the login_path preference.
     */
    public final synchronized JSONObject login(String username, String password) throws IOException {
        if (username.trim().isEmpty() || password.isEmpty()) {
            throw new IOException("请输入账号和密码");
        }
        URI uri = resolveApiUri(((SharedPreferences) store.data).getString("login_path", "/v1/login"));
        String previousUser = store.getUsername();
        // The old session is dropped before posting, so a failed attempt leaves the user logged
        // out.
        store.clearSession();
        try {
            JSONObject payload = new JSONObject();
            payload.put("username", username.trim());
            payload.put("password", password);
            // Mode 4 sends version headers and cookies, stores the response cookies, and turns
            // HTTP 401/403 into SubscriptionException.
            JSONObject info = parseDataObject(request(uri, payload.toString(), 4));
            // A different account forgets the saved profile URL, so the previous user's
            // subscription is not tried for this one.
            if (!username.trim().equals(previousUser)) {
                store.saveProfileUrl("");
            }
            store.saveLogin(username.trim(), info.toString());
            return info;
        } catch (JSONException exception) {
            store.clearSession();
            throw new IOException("登录响应格式不正确");
        } catch (IOException exception) {
            store.clearSession();
            throw exception;
        }
    }

    /**
     * Needs a logged-in session; the returned data object is cached under user_info for
     * readUserInfo.
     */
    public final synchronized JSONObject fetchUserInfo() throws IOException {
        if (!store.isLoggedIn()) {
            throw new IOException("请先登录账号");
        }
        URI uri = resolveApiUri(((SharedPreferences) store.data).getString("userinfo_path", "/v1/userinfo"));
        JSONObject info = parseDataObject(request(uri, null, 4));
        ((SharedPreferences) store.data).edit().putString("user_info", info.toString()).apply();
        return info;
    }

    /**
     * Same flow as fetchUserInfo against a fixed path, cached under online_info.
     */
    public final synchronized JSONObject fetchOnlineInfo() throws IOException {
        if (!store.isLoggedIn()) {
            throw new IOException("请先登录账号");
        }
        URI uri = resolveApiUri("/v1/online");
        JSONObject info = parseDataObject(request(uri, null, 4));
        ((SharedPreferences) store.data).edit().putString("online_info", info.toString()).apply();
        return info;
    }

    /**
     * Gathers candidate URLs in order without duplicates. When logged in, pc_sub comes first, then
     * at most the first three android_sub entries; the saved profile_url always comes last.
     * Candidates are tried in turn, and the first one that succeeds is saved as the new
     * profile_url.
     */
    public final synchronized String fetchSubscriptionConfig(JSONObject userInfo) throws IOException {
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        if (store.isLoggedIn()) {
            addUrl(urls, userInfo.optString("pc_sub", ""));
            JSONArray android = userInfo.optJSONArray("android_sub");
            if (android != null) {
                for (int i = 0; i < Math.min(3, android.length()); i++) {
                    addUrl(urls, android.optString(i, ""));
                }
            }
        }
        addUrl(urls, ((SharedPreferences) store.data).getString("profile_url", ""));
        IOException lastException = null;
        if (urls.isEmpty()) {
            throw new IOException("账号暂时没有可用线路，请检查套餐或稍后重试");
        }
        for (String url : urls) {
            try {
                String config = fetchSubscription(url);
                store.saveProfileUrl(url);
                return config;
            } catch (SubscriptionException exception) {
                throw exception;
            } catch (IOException exception) {
                lastException = exception;
            }
        }
        // Reports the message of the last ordinary IOException.
        throw new IOException("订阅下载失败：" + (lastException == null ? "无可用地址" : lastException.getMessage()));
    }

    /**
     * Downloads a subscription and follows up to three hops of indirection found in the body; HTTP
     * redirects are handled separately by request. A body counts as a config when some line starts
     * with a known top-level key followed by a colon. Otherwise it is decoded and tested again,
     * then parsed as JSON. A JSON string, an envelope's string data or data.pc_sub is taken as the
     * next URL. An object with proxies, proxy-providers or rules is returned as JSON text.
     */
    public final synchronized String fetchSubscription(String raw) throws IOException {
        URI uri = parseUri(raw);
        Set<URI> seen = new LinkedHashSet<>();
        for (int hop = 0; hop < 3; hop++) {
            // A URI already seen in this call means the chain loops.
            if (!seen.add(uri)) {
                throw new IOException("订阅地址发生循环跳转");
            }
            String body = request(uri, null, 2).trim();
            // Strips a leading byte-order mark that trim() leaves in place.
            if (body.startsWith("\uFEFF")) {
                body = body.substring(1).trim();
            }
            if (body.isEmpty()) {
                throw new IOException("订阅内容为空");
            }
            // (?s) lets .* span lines and (?m) anchors ^ at each line start. For example, a body
            // with "mixed-port: 7890" on its third line matches.
            if (body.matches("(?s).*(?m)^\\s*(proxies|proxy-providers|rules|proxy-groups|mixed-port|port|socks-port|dns|mode|tun)\\s*:.*")) {
                return body + "\n";
            }
            String decoded = PayloadDecoder.decodeBody(body);
            if (decoded.matches("(?s).*(?m)^\\s*(proxies|proxy-providers|rules|proxy-groups|mixed-port|port|socks-port|dns|mode|tun)\\s*:.*")) {
                return decoded + "\n";
            }
            try {
                Object value = new JSONTokener(decoded).nextValue();
                if (value instanceof String) {
                    URI nextUri = parseUri((String) value);
                    // Every body-level hop gets the same HTTPS downgrade check as HTTP redirects.
                    checkRedirect(uri, nextUri);
                    uri = nextUri;
                    continue;
                }
                if (value instanceof JSONObject) {
                    JSONObject object = (JSONObject) value;
                    if (object.has("code")) {
                        // A 401/403 code here ends the session. Any non-200 code throws
                        // SubscriptionException, which fetchSubscriptionConfig does not retry.
                        checkResponse(object, true);
                        Object data = object.opt("data");
                        if (data instanceof String) {
                            String text = ((String) data).trim();
                            if (text.matches("(?s).*(?m)^\\s*(proxies|proxy-providers|rules|proxy-groups|mixed-port|port|socks-port|dns|mode|tun)\\s*:.*")) {
                                return text + "\n";
                            }
                            URI nextUri = parseUri(text);
                            checkRedirect(uri, nextUri);
                            uri = nextUri;
                            continue;
                        }
                    }
                    // Reached both for objects without a code field and for envelopes whose data
                    // is not a string.
                    JSONObject data = object.optJSONObject("data");
                    String link = data == null ? "" : data.optString("pc_sub", "").trim();
                    if (!link.isEmpty()) {
                        URI nextUri = parseUri(link);
                        checkRedirect(uri, nextUri);
                        uri = nextUri;
                        continue;
                    }
                    if (object.has("proxies") || object.has("proxy-providers") || object.has("rules")) {
                        return object.toString() + "\n";
                    }
                }
            } catch (JSONException exception) {
                // Raised when the decoded body is not valid JSON at all.
                throw new IOException("订阅内容格式不受支持");
            }
            // Valid JSON of any other shape, such as an array or a number, ends the download.
            throw new IOException("订阅没有返回有效配置，请检查订阅地址");
        }
        // Reached after three hops that each pointed somewhere new.
        throw new IOException("订阅间接地址过多");
    }

    /**
     * Sends a mode 3 request and parses the decoded body as an object. With a code field, the
     * envelope must report 200 and carry an object in data, which is returned. Without one,
     * required decides between failing and returning the object as it is.
     */
    public final JSONObject requestJson(String path, boolean required) throws IOException {
        URI uri = resolveApiUri(path);
        String body = request(uri, null, 3);
        try {
            JSONObject decoded = new JSONObject(PayloadDecoder.decodeBody(body));
            if (!decoded.has("code")) {
                if (required) {
                    throw new IOException("服务信息格式不正确");
                }
                return decoded;
            }
            // Passes false, so a refusal from a service-info endpoint never ends the session.
            checkResponse(decoded, false);
            JSONObject data = decoded.optJSONObject("data");
            if (data == null) {
                throw new IOException("服务信息暂不可用");
            }
            return data;
        } catch (JSONException exception) {
            throw new IOException("服务信息格式不正确");
        }
    }

    /**
     * Does not check for a code field first: a missing code reads as -1 in checkResponse and
     * throws.
     */
    public final JSONObject parseDataObject(String body) throws IOException {
        try {
            JSONObject decoded = new JSONObject(PayloadDecoder.decodeBody(body));
            checkResponse(decoded, true);
            JSONObject data = decoded.optJSONObject("data");
            if (data == null) {
                throw new IOException("账号接口没有返回用户信息");
            }
            return data;
        } catch (JSONException exception) {
            throw new IOException("账号接口返回格式不正确");
        }
    }

    /**
     * Passes only when code is exactly 200; a missing code reads as -1.
     */
    public final void checkResponse(JSONObject object, boolean clearOnAuthFailure) throws SubscriptionException {
        int code = object.optInt("code", -1);
        if (code == 200) {
            return;
        }
        if (clearOnAuthFailure && (code == 401 || code == 403)) {
            store.clearSession();
        }
        // The server's info text is preferred and cut to 200 characters; otherwise a message
        // naming the code is built.
        String message = object.optString("info", "").trim();
        if (message.isEmpty()) {
            message = code == -1 ? "接口缺少状态码" : "账号接口拒绝请求（" + code + "）";
        }
        throw new SubscriptionException(message.length() > 200 ? message.substring(0, 200) : message);
    }

    // mode 1: discovery, 2: subscription, 3: service info, 4: account API
    public final String request(URI uri, String body, int mode) throws IOException {
        // Only mode 4 stores cookies and maps HTTP 401/403 to session loss; modes 3 and 4 send the
        // version headers.
        boolean login = mode == 4;
        boolean identify = login || mode == 3;
        // Discovery uses 8 s for connect and read with an 8 KiB cap; other modes use a 15 s
        // connect, a 30 s read and an 8 MiB cap.
        int timeout = mode == 1 ? 8_000 : 15_000;
        int maxBytes = mode == 1 ? 8 * 1024 : 8 * 1024 * 1024;
        URI current = uri;
        // The counter runs from 0 to 5: the first request plus up to five redirects. A 3xx on the
        // last pass fails instead of being followed.
        for (int redirects = 0; redirects <= 5; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(current.toASCIIString()).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(mode == 1 ? timeout : 30_000);
            // Redirects are handled by hand so that each hop passes the downgrade and host checks
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", PortalUtils.userAgent(versionName));
            connection.setRequestProperty("Accept", body == null ? "*/*" : "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            if (identify) {
                connection.setRequestProperty("version_name", versionName);
                connection.setRequestProperty("version_code", versionCode);
            }
            // Discovery never sends cookies; buildCookieHeader returns empty for any host other
            // than the base.
            String cookieHeader = mode == 1 ? "" : buildCookieHeader(current);
            if (!cookieHeader.isEmpty()) {
                connection.setRequestProperty("Cookie", cookieHeader);
            }
            try {
                if (body != null) {
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(bytes);
                    }
                }
                int status = connection.getResponseCode();
                // 304 Not Modified is excluded here and falls through to the non-2xx error below.
                if (status >= 300 && status <= 399 && status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || redirects == 5) {
                        throw new IOException("服务器跳转次数过多或缺少地址");
                    }
                    URI next;
                    try {
                        // A relative Location is resolved against the current hop, then normalised
                        // by parseUri.
                        next = parseUri(current.resolve(location).toString());
                    } catch (IllegalArgumentException exception) {
                        throw new IOException("服务器跳转地址格式不正确");
                    }
                    checkRedirect(current, next);
                    // POST bodies are not replayed on a new URL, so any redirect during login
                    // fails.
                    if (body != null) {
                        throw new IOException("登录接口发生跳转，请在设置中填写最终后端地址");
                    }
                    // Compares against the first URI, not the previous hop, so the whole chain
                    // must stay on the starting host.
                    if (identify && !ServiceState.sameHost(uri, next)) {
                        throw new IOException("账号接口跳转到其他服务器，请更新后端地址");
                    }
                    current = next;
                    continue;
                }
                if (status < 200 || status >= 300) {
                    if (login && (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)) {
                        store.clearSession();
                        throw new SubscriptionException(status == HttpURLConnection.HTTP_UNAUTHORIZED
                                ? "登录已过期，请重新登录"
                                : "账号暂时不可用，请重新登录");
                    }
                    throw new IOException("服务器返回 HTTP " + status);
                }
                if (login) {
                    // Cookies are taken only from the final non-redirect response.
                    storeCookies(current, connection.getHeaderFields());
                }
                InputStream raw = connection.getInputStream();
                InputStream input = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                        ? new GZIPInputStream(raw)
                        : raw;
                try (InputStream stream = input) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = stream.read(buffer)) != -1) {
                        // The cap is checked before writing. For example, with a cap of 8192 and
                        // 8000 bytes buffered, a 500-byte read fails.
                        if (output.size() + count > maxBytes) {
                            throw new IOException("服务器响应过大");
                        }
                        output.write(buffer, 0, count);
                    }
                    return new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            } catch (IOException exception) {
                // Errors raised by this class itself pass through: SubscriptionException, or
                // messages starting with its server, account or login prefixes. All other
                // IOExceptions, such as timeouts, become one generic network error.
                if (exception instanceof SubscriptionException
                        || exception.getMessage() != null
                        && (exception.getMessage().startsWith("服务器")
                        || exception.getMessage().startsWith("账号")
                        || exception.getMessage().startsWith("登录"))) {
                    throw exception;
                }
                throw new IOException("网络连接失败，请检查网络和服务器地址");
            } finally {
                // Runs on every pass, so each redirect hop closes its own connection.
                connection.disconnect();
            }
        }
        throw new IOException("服务器跳转次数过多");
    }

    /**
     * The value is trimmed first; null or malformed input becomes an IOException.
     */
    public static URI parseUri(String value) throws IOException {
        try {
            return ServiceState.parse(value.trim());
        } catch (IllegalArgumentException | NullPointerException exception) {
            throw new IOException("订阅或服务器地址格式不正确");
        }
    }

    /**
     * Checks only HTTPS-to-HTTP downgrades; upgrades and host changes are allowed here.
     */
    public static void checkRedirect(URI from, URI next) throws IOException {
        if ("https".equalsIgnoreCase(from.getScheme()) && !"https".equalsIgnoreCase(next.getScheme())) {
            throw new IOException("服务器不能从 HTTPS 跳转到 HTTP");
        }
    }

    /**
     * Blank or unparsable values are dropped silently. Storing the parsed form means that
     * differently written forms of the same URI collapse into one entry.
     */
    public static void addUrl(LinkedHashSet<String> urls, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        try {
            urls.add(ServiceState.parse(value.trim()).toString());
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Sends cookies only to hosts that ServiceState.sameHost matches with the stored base. It
     * skips expired cookies (expires 0 means no expiry) and secure cookies over non-HTTPS. It also
     * skips cookies whose path does not match, and names or values containing ';', CR or LF, which
     * would corrupt the header.
     */
    private String buildCookieHeader(URI uri) {
        String baseText = store.getBaseUrl();
        URI base = null;
        if (!baseText.isEmpty()) {
            try {
                base = ServiceState.parse(baseText);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (base == null) {
            return "";
        }
        // The jar's data is read as a list of cookie JSON objects.
        ServiceState jar = new ServiceState(((SharedPreferences) store.data).getString("cookies", "[]"), System.currentTimeMillis());
        long now = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        if (ServiceState.sameHost(uri, base)) {
            String cookiePath = uri.getPath().isEmpty() ? "/" : uri.getPath();
            for (JSONObject cookie : (ArrayList<JSONObject>) jar.data) {
                long expires = cookie.optLong("expires", 0);
                if (expires != 0 && expires <= now
                        || cookie.optBoolean("secure") && !"https".equalsIgnoreCase(uri.getScheme())) {
                    continue;
                }
                String path = cookie.optString("path", "/");
                // A path matches when equal, or when it is a prefix that ends in '/' or is
                // followed by '/'. For example, /api matches /api/user but not /apis.
                if (!cookiePath.equals(path)
                        && (!cookiePath.startsWith(path) || !path.endsWith("/") && cookiePath.charAt(path.length()) != '/')) {
                    continue;
                }
                String name = cookie.optString("name", "");
                String value = cookie.optString("value", "");
                if (name.isEmpty() || name.indexOf(';') >= 0
                        || name.indexOf('\r') >= 0
                        || name.indexOf('\n') >= 0
                        || value.indexOf(';') >= 0
                        || value.indexOf('\r') >= 0
                        || value.indexOf('\n') >= 0) {
                    continue;
                }
                if (builder.length() != 0) {
                    builder.append("; ");
                }
                builder.append(name).append('=').append(value);
            }
        }
        return builder.toString();
    }

    /**
     * Merges cookies from response headers into the stored jar while holding ServiceState.LOCK.
     * The read, merge and write therefore run as one step for callers using that lock. Nothing is
     * stored when no base URL can be parsed.
     */
    public final void storeCookies(URI uri, Map<String, List<String>> headers) {
        synchronized (ServiceState.LOCK) {
            String baseText = store.getBaseUrl();
            URI base = null;
            if (!baseText.isEmpty()) {
                try {
                    base = ServiceState.parse(baseText);
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (base == null) {
                return;
            }
            long now = System.currentTimeMillis();
            ServiceState jar = new ServiceState(((SharedPreferences) store.data).getString("cookies", "[]"), now);
            jar.addCookies(uri, base, headers, now);
            // The merged jar is written back as a JSON array under the cookies key.
            JSONArray array = new JSONArray();
            for (JSONObject cookie : (ArrayList<JSONObject>) jar.data) {
                array.put(cookie);
            }
            ((SharedPreferences) store.data).edit().putString("cookies", array.toString()).apply();
        }
    }

}
