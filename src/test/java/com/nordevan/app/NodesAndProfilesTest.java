/*
 * Drives MainActivity's node list, mode dialog, pasted-YAML path without login, and logout against
 * a local backend. The tests use the same fixed screen, native graphics and paused looper as the
 * other UI tests. A backend and the activity are created before each test, and the backend is
 * stopped after it. The helpers connect the VPN, read a node's latency text from its row, and
 * fetch the input inside the latest dialog's custom view. Tests follow the UI by its labels and
 * check the outcome in ProxyConfig preferences, Bridge fields and the profile file.
 */
package com.nordevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.proxy.ProxyConfig;

import backend.BackendServer;

import bridge.Bridge;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class NodesAndProfilesTest {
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

    void connect() {
        host.tap("连接 VPN");
        // allow() answers the consent request raised by the first connect tap; without it the
        // status never reaches "running".
        host.allow();
        host.waitFor("running", () -> "running".equals(MihomoVpnService.status));
    }

    String delayOf(String node) {
        View name = AppHost.findBy(activity.nodesList, node, false);
        // The row is found by the node's name view, and that view's parent holds the node's
        // tvDelay text.
        return ((TextView) ((View) name.getParent()).findViewById(R.id.tvDelay)).getText().toString();
    }

    EditText dialogInput() {
        // The first child of the dialog's android.R.id.custom container is read as the input
        // field.
        return (EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    @Test
    public void nodePageTestsUpdatesAndSelectsNodes() throws Exception {
        host.loginReady(activity, "demo", "demo123");
        host.tap("节点选择 · 香港 01");
        assertEquals("nodes", activity.pageName);
        // The test entry sits in the "更多" menu, so that menu is opened first; testingNodes turns
        // false when testing ends.
        host.tap("更多");
        host.tap("测速");
        host.waitFor("latency", () -> !activity.testingNodes);
        // A reachable node shows digits followed by " ms", and the unreachable one shows "不通".
        assertTrue(delayOf("香港 01"), delayOf("香港 01").matches("\\d+ ms"));
        assertEquals("不通", delayOf("日本 02"));

        // Renaming a node in the backend's own profile.yaml before "更新线路" shows that the list is
        // fetched again rather than reused.
        File profile = new File(host.data, "profile.yaml");
        Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("日本 02", "日本 03"));
        host.tap("更多");
        host.tap("更新线路");
        host.waitFor("new node", () -> AppHost.findBy(activity.nodesList, "日本 03", false) != null);
        // Picking a node returns to home and stores the choice in the "selections" preference.
        host.tap("日本 03");
        host.waitFor("home", () -> "home".equals(activity.pageName));
        assertTrue(ProxyConfig.getPrefs(activity).getString("selections", "").contains("日本 03"));
        assertNotNull(host.find(host.topWindow(), "节点选择 · 日本 03"));
    }

    @Test
    public void modeDialogSwitchesRunningEngineToGlobal() {
        host.loginReady(activity, "demo", "demo123");
        connect();
        host.tap("☰");
        host.tap("连接模式");
        // The mode must reach the running engine through Bridge.mode, be saved as "global" and
        // show on the home page.
        host.tap("全局模式 · 全部流量走加速线路");
        host.waitFor("mode", () -> "global".equals(Bridge.mode));
        assertEquals("global", ProxyConfig.getPrefs(activity).getString("mode", ""));
        assertNotNull(host.find(host.topWindow(), "全局模式"));
    }

    @Test
    public void pastedYamlIsInstalledAndShown() {
        String yaml = "proxies:\n  - {name: 自建 01, type: ss, server: 127.0.0.1, port: 1, cipher: aes-128-gcm, password: x}\n"
                + "proxy-groups:\n  - {name: 自建, type: select, proxies: [自建 01]}\nrules:\n  - MATCH,自建\n";
        host.tap("不登录，使用自己的配置");
        host.tap("粘贴 YAML");
        // A blank input is refused with an error on the field and the dialog stays open, so
        // dialogInput() still finds the same field.
        dialogInput().setText(" ");
        host.tap("应用");
        assertEquals("请输入配置", String.valueOf(dialogInput().getError()));
        dialogInput().setText(yaml);
        host.tap("应用");
        // hasLocalConfig separates the pasted profile from one installed by an account login.
        host.waitFor("home", () -> "home".equals(activity.pageName) && activity.hasLocalConfig());
        host.waitFor("node row", () -> host.find(host.topWindow(), "自建 · 自建 01") != null);
        host.tap("☰");
        host.tap("配置管理");
        host.tap("查看配置");
        host.waitFor("config dialog", () -> host.find(host.topWindow(), "当前配置") != null);
        // The config viewer must show the pasted text exactly as entered.
        assertEquals(yaml, dialogInput().getText().toString());
    }

    @Test
    public void logoutStopsVpnAndRemovesProfile() {
        host.loginReady(activity, "demo", "demo123");
        connect();
        host.tap("☰");
        // The second tap confirms in the dialog that the first tap opens.
        host.tap("退出登录");
        host.tap("退出登录");
        host.waitFor("login page", () -> "login".equals(activity.pageName));
        assertEquals("stopped", MihomoVpnService.status);
        // Logout must stop the VPN, delete the config file and clear the login, and logging in
        // again must still reach home.
        assertFalse(ProxyConfig.getConfigFile(activity).exists());
        assertFalse(activity.isLoggedIn());
        host.loginReady(activity, "demo", "demo123");
        assertEquals("home", activity.pageName);
    }
}
