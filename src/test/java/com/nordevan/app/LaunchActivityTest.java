/*
 * Drives LaunchActivity against a local backend and checks what reaches MainActivity. It covers
 * the ad countdown with no target, a tap on the ad that passes its shop URL as the "open_url"
 * extra, and a start even when the saved backend refuses connections. Each test builds its own
 * BackendServer through AppHost, and the @After hook stops it when one was started.
 */
package com.nordevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import backend.BackendServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    AppHost host = new AppHost();
    BackendServer server;

    @After
    public void stop() {
        // backendDownStillStartsMain never starts a server, so the field stays null there and the
        // stop is skipped.
        if (server != null) server.stop();
    }

    /** Launches against the HTTPS backend (its broadcast has an https ad) until the ad shows. */
    void launchWithAd() throws Exception {
        server = host.startBackend(true);
        host.launch(LaunchActivity.class);
        // Waiting for the count of 3 means the ad is on screen before a test taps it or waits for
        // the next count.
        host.waitFor("跳过 3", () -> host.visibleTexts().contains("跳过 3"));
    }

    Activity main() {
        // Index 0 of host.activities is read as the current activity, and the wait passes once it
        // holds a MainActivity.
        host.waitFor("MainActivity", () -> host.activities.get(0).get() instanceof MainActivity);
        return host.activities.get(0).get();
    }

    @Test
    public void adCountsDownThenMainStarts() throws Exception {
        launchWithAd();
        host.waitFor("跳过 2", () -> host.visibleTexts().contains("跳过 2"));
        // A countdown that ends without a tap starts MainActivity with no "open_url" extra.
        assertNull(main().getIntent().getStringExtra("open_url"));
    }

    @Test
    public void tapOnAdOpensItsTargetInMain() throws Exception {
        launchWithAd();
        host.tap("启动图");
        assertEquals(server.baseUrl() + "/user/shop", main().getIntent().getStringExtra("open_url"));
    }

    @Test
    public void backendDownStillStartsMain() throws Exception {
        int port;
        // Binding port 0 and then closing the socket gives a free local port with nothing
        // listening on it, so the backend request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("oxygen_business", 0).edit()
                .putString("backend", "http://127.0.0.1:" + port).putBoolean("manual_backend", true).commit();
        host.launch(LaunchActivity.class);
        main();
    }
}
