/*
 * Exercises SubscriptionClient's HTTP handling against two servers. One is the backend started by
 * AppHost, used for login, session binding and logout. The other is a small JDK HttpServer that
 * records the Cookie header it gets for each path. The client and its preferences come from
 * MainActivity's shared store. The tests check which cookies reach which host and scheme, that an
 * account error logs out and bumps session_revision, and that subscription fetching skips bad URLs
 * and decodes base64.
 */
package app.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.proxy.PortalUtils;

import backend.BackendServer;

import com.nordevan.app.AppHost;
import com.nordevan.app.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionClientTest {
    /**
     * Declared before client so its constructor clears MainActivity.sharedStore first; getStore
     * then builds a fresh client for this test instance.
     */
    AppHost host = new AppHost();
    SubscriptionClient client = MainActivity.getStore(RuntimeEnvironment.getApplication());
    /**
     * The store's backing preferences: tests write the backend URL here and read session_revision
     * from it.
     */
    SharedPreferences prefs = (SharedPreferences) client.store.data;
    BackendServer server;
    HttpServer tiny;
    /** Cookie header the tiny server got, by path ("null" when none). */
    Map<String, String> cookies = new ConcurrentHashMap<>();

    @After
    public void stop() {
        if (server != null) server.stop();
        if (tiny != null) tiny.stop(0);
    }

    /** A backend on 127.0.0.1 that sets a plain and a Secure cookie at login and serves /sub base64-encoded. */
    String startTiny() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports at 164.
        tiny = HttpServer.create(new InetSocketAddress(0), 0);
        tiny.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The handler runs on the server's own threads, hence the concurrent map;
            // String.valueOf turns a missing header into "null", since ConcurrentHashMap rejects
            // null values.
            cookies.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            if (path.equals("/v1/login")) {
                exchange.getResponseHeaders().add("Set-Cookie", "a=1; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "s=2; Path=/; Secure");
            }
            // /sub answers with the base64 of the YAML text; every other path gets a JSON envelope
            // with code 200, enough for login and userinfo to parse.
            byte[] body = (path.equals("/sub") ? Base64.getEncoder().encodeToString("proxies: []".getBytes())
                    : "{\"code\":200,\"data\":{}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tiny.start();
        String base = "http://127.0.0.1:" + tiny.getAddress().getPort();
        // With backend set and manual_backend true, the client talks to this server; the login
        // then receives both cookies, so each caller starts logged in.
        prefs.edit().putString("backend", base).putBoolean("manual_backend", true).commit();
        client.login("u", "p");
        return base;
    }

    @Test
    public void loginCookieIsSentBackAndBindsThePortalSession() throws Exception {
        server = host.startBackend(false);
        client.login("demo", "demo123");
        // The stand-in answers 401 without its session cookie.
        assertEquals("demo", client.fetchUserInfo().getString("username"));
        // A key taken after the demo login must be valid for that session and stop being valid
        // once a different account logs in.
        SessionKey key = new SessionKey(client.store);
        assertTrue(PortalUtils.isSessionValid(RuntimeEnvironment.getApplication(), key));
        client.login("empty", "empty123");
        assertFalse(PortalUtils.isSessionValid(RuntimeEnvironment.getApplication(), key));
    }

    @Test
    public void accountApi401LogsOut() throws Exception {
        server = host.startBackend(false);
        client.login("demo", "demo123");
        // Read before the failing call so the assert can check the revision rose by exactly one.
        long revision = prefs.getLong("session_revision", 0);
        // An empty users list makes the backend reject the logged-in account on the next account
        // call.
        Files.writeString(new File(host.data, "users.json").toPath(), "[]");
        assertThrows(SubscriptionException.class, client::fetchUserInfo);
        assertFalse(client.store.isLoggedIn());
        assertEquals(revision + 1, prefs.getLong("session_revision", 0));
    }

    @Test
    public void cookiesStayOffOtherHostsAndSecureOnesOffHttp() throws Exception {
        String base = startTiny();
        client.fetchUserInfo();
        // Same host over plain http: the cookie a=1 comes back, while the Secure cookie s=2 is
        // withheld.
        assertEquals("a=1", cookies.get("/v1/userinfo"));
        client.fetchSubscription(base.replace("127.0.0.1", "localhost") + "/sub");
        assertEquals("null", cookies.get("/sub"));
    }

    @Test
    public void subscriptionSkipsBadUrlsAndDecodesBase64() throws Exception {
        String base = startTiny();
        // pc_sub holds text that is not a URL and must be skipped; the URL in the android_sub
        // array is fetched, and its decoded body is expected with a trailing newline.
        JSONObject info = new JSONObject().put("pc_sub", "not a url").put("android_sub", new JSONArray().put(base + "/sub"));
        assertEquals("proxies: []\n", client.fetchSubscriptionConfig(info));
    }
}
