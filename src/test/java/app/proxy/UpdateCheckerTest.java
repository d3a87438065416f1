/*
 * Checks the update flow against a local backend, and each test rewrites the backend's
 * update.json. A newer answer raises a dialog whose download button loads the https link in the
 * portal, and the check that follows stores nothing. A malformed answer is dropped without a
 * dialog by the automatic check. A manual check from settings reports a failure for an http link
 * and shows a toast when the version is current.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import backend.BackendServer;

import com.nordevan.app.AppHost;
import com.nordevan.app.MainActivity;
import com.nordevan.app.PortalActivity;
import com.nordevan.app.SettingsActivity;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * In paused looper mode nothing posted to the main looper runs until AppHost.settle turns it, so
 * every wait below drives the app explicitly.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpdateCheckerTest {
    /**
     * JUnit builds a new instance for each test method, so this AppHost constructor resets the
     * app's static update state before each test's backend starts.
     */
    final AppHost host = new AppHost();
    final SharedPreferences business = RuntimeEnvironment.getApplication().getSharedPreferences("oxygen_business", 0);
    BackendServer server;

    @Before
    public void start() throws Exception {
        server = host.startBackend(false);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Writes into the data folder that startBackend copied and the backend serves; a later call
     * replaces the file, so the next check sees the new answer.
     */
    void answer(String update) throws Exception {
        Files.writeString(host.data.toPath().resolve("update.json"), update);
    }

    @Test
    public void newerVersionOpensHttpsDownloadAndTheNextCheckWaits() throws Exception {
        answer("{\"version_code\":10003,\"download\":\"https://downloads.example/app.apk\"}");
        host.launch(MainActivity.class);
        host.waitFor("update dialog", () -> host.visibleTexts().contains("发现新版本"));
        // Removing the key after the first check lets the assert at 79 show whether any later
        // check stored it again.
        business.edit().remove("update").commit();
        host.tap("前往下载");

        PortalActivity portal = (PortalActivity) host.top();
        assertEquals("https://downloads.example/app.apk", shadowOf(portal.currentWebView()).getLastLoadedUrl());
        // The portal's check on resume comes within six hours of the first: no request.
        host.settle(500);
        assertFalse(business.contains("update"));
    }

    @Test
    public void badAnswerIsDroppedOnAutomaticCheckAndReportedOnManualOne() throws Exception {
        // A quoted version_code with a leading zero is the malformed case: the automatic check
        // must end, having stored the key, with no dialog shown.
        answer("{\"version_code\":\"010003\",\"download\":\"https://downloads.example/app.apk\"}");
        host.launch(SettingsActivity.class);
        host.waitFor("automatic check", () -> business.contains("update") && !UpdateChecker.updateState.inProgress);
        assertNull(ShadowDialog.getLatestDialog());

        // A well-formed version with an http download link must make the manual check fail;
        // afterwards the test expects 10002 to count as the current version.
        answer("{\"version_code\":10003,\"download\":\"http://downloads.example/app.apk\"}");
        host.tap("检查更新");
        host.waitFor("failure", () -> host.visibleTexts().contains("检查更新失败"));
        host.tap("知道了");
        answer("{\"version_code\":10002}");
        host.tap("检查更新");
        host.waitFor("latest", () -> "当前已是最新版本 1.0.2".equals(ShadowToast.getTextOfLatestToast()));
    }
}
