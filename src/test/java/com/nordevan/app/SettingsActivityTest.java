/*
 * Tests SettingsActivity and its "app" preferences. Reached from the drawer, a switch writes its
 * key and the value survives a relaunch. While the VPN status reads "running", rows are disabled
 * and taps change nothing. The access-mode and app-list dialogs save their choices, and Cancel
 * keeps the old list. Only the first test logs in, so only it starts a backend, and it stops that
 * backend in finally.
 */
package com.nordevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Switch;

import backend.BackendServer;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsActivityTest {
    final AppHost host = new AppHost();
    /**
     * Reads pass a default that differs from the expected value, such as true for dns_hijacking,
     * so a pass shows that the key was really written.
     */
    final SharedPreferences app = RuntimeEnvironment.getApplication().getSharedPreferences("app", 0);

    @Test
    public void drawerOpensSettingsWhoseSwitchSavesItsKey() throws Exception {
        BackendServer server = host.startBackend(false);
        try {
            host.quiet();
            host.launch(MainActivity.class);
            host.login("demo", "demo123");
            host.waitFor("home", () -> host.find(host.topWindow(), "菜单") != null);
            host.tap("菜单");
            host.tap("应用设置");
            assertTrue(host.top() instanceof SettingsActivity);
            // One tap turns the switch off, and the relaunch below must show it unchecked from the
            // stored value.
            host.tap("DNS 劫持");
            assertFalse(app.getBoolean("dns_hijacking", true));
            host.back();
            host.launch(SettingsActivity.class);
            assertFalse(((Switch) host.find(host.topWindow(), "DNS 劫持")).isChecked());
        } finally {
            server.stop();
        }
    }

    @Test
    public void runningVpnDisablesRowsAndRefusesChanges() {
        // status is static, so setting it before launch makes the activity see a running VPN
        // without starting the service.
        MihomoVpnService.status = "running";
        SettingsActivity settings = host.launch(SettingsActivity.class);
        assertEquals(View.VISIBLE, settings.disconnectNotice.getVisibility());
        assertFalse(settings.settingsContainer.getChildAt(0).isEnabled());
        // Neither tap may act: the switch stays checked, the key is never written and no dialog
        // opens.
        host.tap("DNS 劫持");
        host.tap("访问控制模式");
        assertTrue(((Switch) host.find(host.topWindow(), "DNS 劫持")).isChecked());
        assertFalse(app.contains("dns_hijacking"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void routingModeAndAppListDialogsSaveTheirChoice() {
        // Registers two launcher activities so the app-list dialog has two rows to choose from.
        for (String name : new String[] {"mail", "maps"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example." + name;
            info.activityInfo.name = "Main";
            info.nonLocalizedLabel = name.equals("mail") ? "邮件" : "地图";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        }
        SettingsActivity settings = host.launch(SettingsActivity.class);
        host.tap("访问控制模式");
        host.tap("仅允许选中的应用");
        assertEquals("only", app.getString("routing", ""));
        assertEquals("仅允许选中的应用", settings.accessModeValue.getText().toString());

        host.tap("访问控制应用包列表");
        // Each row's label joins the app label and the package name with a newline.
        host.tap("邮件\ncom.example.mail");
        host.tap("保存");
        assertEquals(Set.of("com.example.mail"), app.getStringSet("routing_packages", null));
        assertEquals("已选择 1 个应用", settings.appListSummary.getText().toString());
        // Picking a second app and then cancelling leaves the saved set holding only the mail
        // package.
        host.tap("访问控制应用包列表");
        host.tap("地图\ncom.example.maps");
        host.tap("取消");
        assertEquals(Set.of("com.example.mail"), app.getStringSet("routing_packages", null));
    }
}
