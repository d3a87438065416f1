/*
 * Exercises MainActivity's login page and VPN button against an HTTP backend that is started
 * before each test and stopped after it. The tests run on a fixed 360x720 dp xhdpi screen with
 * native graphics and a paused looper. They act through AppHost taps, waits and logins, and read
 * activity fields such as pageName, sessionId and currentProxy directly. The accounts "demo" and
 * "empty" come from the backend data, and the second one has a used-up quota.
 */
package com.nordevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import backend.BackendServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {
    AppHost host;
    BackendServer server;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        server = host.startBackend(false);
        host.quiet();
        activity = host.launch(MainActivity.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginChecksFieldsAndInstallsTheAccountProfile() throws Exception {
        // An empty account and then an empty password each get their own prompt, and sessionId
        // stays 0 and loggingIn stays false after both.
        host.login("", "demo123");
        assertNotNull(host.find(host.topWindow(), "请输入账号"));
        host.login("demo", "");
        assertNotNull(host.find(host.topWindow(), "请输入密码"));
        // Showing and then hiding the password must restore the text-password input type asserted
        // below.
        host.tap("显示密码");
        host.tap("隐藏密码");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                activity.passwordInput.getInputType());
        assertEquals(0, activity.sessionId);
        assertFalse(activity.loggingIn);
        host.login("demo", "wrong");
        // A wrong password keeps the login page and shows the error text once the response has
        // arrived.
        host.waitFor("login error", () -> host.find(host.topWindow(), "账号或密码错误") != null);
        assertEquals("login", activity.pageName);
        host.loginReady(activity, "demo", "demo123");
        assertEquals("home", activity.pageName);
        // The group "节点选择" and its first member "香港 01" come from the backend profile installed at
        // login.
        assertEquals("节点选择", activity.currentProxy);
        assertEquals("香港 01", activity.proxyInfo.getJSONObject("节点选择").getJSONArray("all").get(0));
    }

    @Test
    public void connectAsksForConsentThenRuns() {
        host.loginReady(activity, "demo", "demo123");
        host.tap("连接 VPN");
        // Without consent, the connect tap only records a consent intent; allow() grants it, and
        // only then does the service reach "running".
        assertNotNull(host.consentIntent);
        host.allow();
        host.waitFor("running", () -> "running".equals(MihomoVpnService.status));
        // The 1200 ms settle gives the status text time to show the connected state and the button
        // description time to switch to disconnect.
        host.settle(1200);
        assertTrue(activity.statusText.getText().toString().startsWith("已连接"));
        assertEquals("断开 VPN", activity.speedView.getContentDescription());
    }

    @Test
    public void usedUpQuotaShowsDialogInsteadOfConnecting() {
        host.loginReady(activity, "empty", "empty123");
        host.tap("连接 VPN");
        assertNotNull(host.find(host.topWindow(), "暂时无法连接"));
        // No consent request and a stopped service show that the quota dialog replaces connecting.
        assertNull(host.consentIntent);
        assertEquals("stopped", MihomoVpnService.status);
    }

    @Test
    public void expiredSessionLogsOut() {
        host.loginReady(activity, "demo", "demo123");
        int port = server.port();
        server.stop();
        // A fresh server on the same port with the same data should treat the earlier session as
        // expired, so the refresh falls back to the login page.
        server = BackendServer.start(port, host.data, null, null);
        host.tap("刷新");
        host.waitFor("login page", () -> "login".equals(activity.pageName));
        assertFalse(activity.isLoggedIn());
        assertNotNull(host.find(host.topWindow(), "登录"));
    }
}
