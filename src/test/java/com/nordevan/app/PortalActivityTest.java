/*
 * Checks PortalActivity, the WebView screen for the backend's user pages. It loads pages with the
 * session cookie and records in "oxygen_web" which user and backend the cookie store belongs to.
 * It refuses links to another origin with a toast, unwinds history and popups on back, and
 * finishes when a different user logs in. Each test gets its own backend. open() starts the portal
 * on a backend path and returns the top activity after a short settle.
 */
package com.nordevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.shared.ServiceState;

import backend.BackendServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PortalActivityTest {
    final AppHost host = new AppHost();
    final Application app = RuntimeEnvironment.getApplication();
    BackendServer server;
    String base;

    @Before
    public void start() throws Exception {
        server = host.startBackend(false);
        base = server.baseUrl();
    }

    @After
    public void stop() {
        server.stop();
    }

    PortalActivity open(String path) {
        PortalActivity.open(app, base + path, "续费");
        // The 100 ms settle lets the launched activity reach the top before host.top() is read.
        host.settle(100);
        return (PortalActivity) host.top();
    }

    @Test
    public void inviteLoadsPageWithSessionCookiesAfterClearingOtherOwnersData() throws Exception {
        host.quiet();
        host.launch(MainActivity.class);
        host.login("demo", "demo123");
        host.waitFor("home", () -> host.find(host.topWindow(), "邀请好友") != null);
        // The owner line is set to user "empty" on this backend and a stale cookie is added.
        // Afterwards the cookie string must begin with session= and the owner line must name demo.
        app.getSharedPreferences("oxygen_web", 0).edit().putString("owner", "empty\n" + base).commit();
        CookieManager.getInstance().setCookie(base, "stale=1");
        host.tap("邀请好友");

        PortalActivity portal = (PortalActivity) host.top();
        WebView page = portal.currentWebView();
        assertEquals(base + "/user/invite", shadowOf(page).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(base);
        assertTrue(cookies, cookies.startsWith("session="));
        assertEquals("demo\n" + base, app.getSharedPreferences("oxygen_web", 0).getString("owner", ""));

        // Changing only the port to 1 keeps the scheme and host but changes the origin, so the
        // client takes over the load (true) and shows the toast. The same path on base loads
        // normally (false).
        String otherPort = base.replace(":" + server.port(), ":1") + "/user/shop";
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, otherPort));
        assertEquals(portal.getString(R.string.portal_unsupported_link), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, base + "/user/shop"));
    }

    @Test
    public void backGoesBackThenClosesPopupThenFinishes() {
        PortalActivity portal = open("/user/shop");
        WebView page = portal.currentWebView();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        // onCreateWindow returning true and currentWebView changing show that the popup now sits
        // on top of the page.
        message.obj = page.new WebViewTransport();
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message));
        WebView popup = portal.currentWebView();
        shadowOf(popup).pushEntryToHistory(base + "/user/pay");
        shadowOf(popup).pushEntryToHistory(base + "/user/pay/done");

        // Back acts in order: first it goes back in the popup's history, then it destroys the
        // popup leaving one WebView, and only then does the activity finish.
        host.back();
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        host.back();
        assertEquals(1, portal.webViews.size());
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertFalse(portal.isFinishing());
        host.back();
        assertTrue(portal.isFinishing());
    }

    @Test
    public void loginOfAnotherUserFinishesPortal() {
        new ServiceState(app).saveLogin("demo", "{}");
        PortalActivity portal = open("/user/shop");
        assertFalse(portal.isFinishing());
        // A login saved for a different user while the portal is open makes it finish once the
        // change is processed.
        new ServiceState(app).saveLogin("empty", "{}");
        host.settle(100);
        assertTrue(portal.isFinishing());
    }

    @Test
    public void httpBackendWithoutPortOpensItsOwnPages() {
        // A backend URL with no explicit port must still match its own pages, so the shop page
        // loads instead of being refused.
        app.getSharedPreferences("oxygen_business", 0).edit().putString("backend", "http://localhost").commit();
        new ServiceState(app).saveLogin("demo", "{}");
        PortalActivity.open(app, "http://localhost/user/shop", "续费");
        host.settle(100);
        assertTrue(host.top() instanceof PortalActivity);
        WebView page = ((PortalActivity) host.top()).currentWebView();
        assertEquals("http://localhost/user/shop", shadowOf(page).getLastLoadedUrl());
    }
}
