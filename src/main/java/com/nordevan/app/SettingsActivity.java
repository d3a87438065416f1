/*
 * Builds a settings screen in code: a header, a notice, a container holding four boolean switch
 * rows and two rows that open dialogs, and an update-check label below. Each switch row binds to a
 * preference key through SwitchListener, and the two dialog rows run SettingsDialogTask with codes
 * 0 and 1. Whenever updateVpnState finds the VPN running, it disables and dims the container,
 * shows the notice and dismisses any open dialog. It runs on create and on every resume, while the
 * status receiver is registered only between onResume and onPause.
 */
package com.nordevan.app;

import app.proxy.PortalUtils;
import app.proxy.ProxyConfig;
import app.proxy.RunnableClickListener;
import app.proxy.SettingsClickListener;
import app.proxy.SettingsDialogTask;
import app.proxy.StatusReceiver;
import app.proxy.SwitchListener;
import app.proxy.ActionClickListener;
import app.proxy.UpdateChecker;
import app.proxy.VpnNotifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public final class SettingsActivity extends Activity {
    public TextView disconnectNotice;
    public LinearLayout settingsContainer;
    /**
     * Registered in onResume and unregistered in onPause, so it receives broadcasts only while the
     * screen is in the foreground.
     */
    public final StatusReceiver statusReceiver = new StatusReceiver(this, 1);
    public int accentColor;
    public int titleColor;
    public int subtitleColor;
    public TextView accessModeValue;
    /**
     * Dismissed in onDestroy and whenever updateVpnState sees the VPN running.
     */
    public AlertDialog activeDialog;
    public TextView appListSummary;

    public UpdateChecker updateChecker;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accentColor = getColor(R.color.themeColor);
        titleColor = getColor(R.color.textPrimary);
        subtitleColor = getColor(R.color.textSecondary);
        // attach and release are paired in onResume and onPause.
        updateChecker = new UpdateChecker(this);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(getColor(R.color.backgroundColor));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dpToPx(12), dpToPx(8), dpToPx(18), dpToPx(8));
        TextView back = createLabel("\u2039", 32, titleColor);
        back.setGravity(Gravity.CENTER);
        header.addView(back, new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44)));
        // Gives the glyph-only back button a spoken label.
        back.setContentDescription("\u8fd4\u56de");
        back.setOnClickListener(new SettingsClickListener(this, 0));
        TextView title = createLabel("\u5e94\u7528\u8bbe\u7f6e", 21, titleColor);
        title.setPadding(dpToPx(12), 0, 0, 0);
        header.addView(title);
        content.addView(header);

        View divider = new View(this);
        divider.setBackgroundColor(getColor(R.color.dividerColor));
        content.addView(divider, new LinearLayout.LayoutParams(-1, dpToPx(1)));

        ScrollView scrollView = new ScrollView(this);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(26));
        disconnectNotice = createLabel("\u8bf7\u5148\u65ad\u5f00\u8fde\u63a5\uff0c\u518d\u4fee\u6539\u5e94\u7528\u8bbe\u7f6e\u3002", 13, subtitleColor);
        disconnectNotice.setPadding(0, 0, 0, dpToPx(12));
        body.addView(disconnectNotice);
        // createRow appends into this container, so it must exist before any row is added below.
        settingsContainer = new LinearLayout(this);
        settingsContainer.setOrientation(LinearLayout.VERTICAL);
        body.addView(settingsContainer);

        addSwitchRow("\u7ed5\u8fc7\u79c1\u6709\u7f51\u7edc", "\u7ed5\u8fc7\u79c1\u6709\u7f51\u7edc\u5730\u5740", "bypass_private_network");

        addSwitchRow("DNS \u52ab\u6301", "\u5904\u7406\u8fdb\u5165 VPN \u7684\u6240\u6709 DNS \u6570\u636e\u5305", "dns_hijacking");

        addSwitchRow("DNS \u914d\u7f6e\u8986\u76d6", "\u9ed8\u8ba4\u5173\u95ed\uff0c\u4fdd\u7559\u7ebf\u8def\u63d0\u4f9b\u7684 DNS \u7b56\u7565", "override_dns");

        addSwitchRow("\u8ffd\u52a0\u7cfb\u7edf DNS", "\u5c06\u5f53\u524d\u627f\u8f7d\u7f51\u7edc\u7684 DNS \u52a0\u5165\u89e3\u6790\u5217\u8868", "auto_add_system_dns");

        // The dialog task is wrapped in RunnableClickListener so a tap on the row runs it.
        SettingsDialogTask showModeDialog = new SettingsDialogTask(0, this);
        View modeRow = createRow("\u8bbf\u95ee\u63a7\u5236\u6a21\u5f0f", "");
        modeRow.setContentDescription("\u8bbf\u95ee\u63a7\u5236\u6a21\u5f0f");
        modeRow.setOnClickListener(new RunnableClickListener(showModeDialog, 2));
        // createRow stores the summary TextView as the row's tag; it is kept here so
        // refreshSummaries can rewrite it.
        accessModeValue = (TextView) modeRow.getTag();
        SettingsDialogTask showAppsDialog = new SettingsDialogTask(1, this);
        View appsRow = createRow("\u8bbf\u95ee\u63a7\u5236\u5e94\u7528\u5305\u5217\u8868", "\u4e3a\u5e94\u7528\u914d\u7f6e\u8bbf\u95ee\u6743\u9650");
        appsRow.setContentDescription("\u8bbf\u95ee\u63a7\u5236\u5e94\u7528\u5305\u5217\u8868");
        appsRow.setOnClickListener(new RunnableClickListener(showAppsDialog, 2));
        appListSummary = (TextView) appsRow.getTag();

        TextView about = createLabel("\u68c0\u67e5\u66f4\u65b0 \u00b7 \u5f53\u524d\u7248\u672c 1.0.2", 16, accentColor);
        about.setPadding(0, dpToPx(24), 0, dpToPx(24));
        about.setContentDescription("\u68c0\u67e5\u66f4\u65b0");
        about.setOnClickListener(new SettingsClickListener(this, 1));
        // Added to body rather than settingsContainer, so it stays enabled while the VPN runs.
        body.addView(about, new LinearLayout.LayoutParams(-1, -2));

        scrollView.addView(body);
        content.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(content);
        PortalUtils.applyEdgeToEdge(this, content);
        // Needs accessModeValue and appListSummary, which were taken from the row tags above.
        refreshSummaries();
        updateVpnState();
    }

    @Override
    public final void onResume() {
        super.onResume();
        StatusReceiver receiver = statusReceiver;
        IntentFilter filter = new IntentFilter("com.nordevan.app.CHANGED");
        // From API 33 registration goes through VpnNotifications. Below that, the permission
        // argument limits delivery to senders holding that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VpnNotifications.registerSettingsReceiver(this, receiver, filter);
        } else {
            registerReceiver(receiver, filter, "com.nordevan.app.permission.STATUS", null);
        }
        updateVpnState();
        updateChecker.attach();
    }

    @Override
    public final void onPause() {
        updateChecker.release();
        // Pairs with the registration in onResume; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Dismissed so the dialog's window does not outlive the activity.
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
        super.onDestroy();
    }

    public final void updateVpnState() {
        // Guards calls made before onCreate has built the layout.
        if (settingsContainer == null) {
            return;
        }
        // 根据 VPN 是否运行决定设置项能否修改。
        boolean connected = PortalUtils.isVpnRunning();
        // Disables the rows and every nested switch while connected.
        setEnabledRecursive(settingsContainer, !connected);
        settingsContainer.setAlpha(connected ? 0.45f : 1f);
        disconnectNotice.setVisibility(connected ? View.VISIBLE : View.GONE);
        // Closing an open dialog prevents changes while connected; clearing the field keeps
        // onDestroy from dismissing it again.
        if (connected && activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Applies the flag depth-first to the view and all its descendants.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                setEnabledRecursive(group.getChildAt(index), enabled);
            }
        }
    }

    public final int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // 刷新可见摘要，但不在摘要控件上附加事件。
    public final void refreshSummaries() {
        // "routing" selects the mode label: "only" and "bypass" have their own text, and any other
        // value, including the default "all", shows the allow-all label.
        SharedPreferences prefs = ProxyConfig.getPrefs(this);
        String mode = prefs.getString("routing", "all");
        if ("only".equals(mode)) {
            accessModeValue.setText("仅允许选中的应用");
        } else if ("bypass".equals(mode)) {
            accessModeValue.setText("不允许选中的应用");
        } else {
            accessModeValue.setText("允许所有应用");
        }
        Set<String> selectedApps = ProxyConfig.getPrefs(this).getStringSet("routing_packages", new HashSet<>());
        int selectedCount = selectedApps.size();
        // An empty set shows the default summary; otherwise the summary shows the number of
        // selected packages.
        if (selectedCount == 0) {
            appListSummary.setText("为应用配置访问权限");
        } else {
            appListSummary.setText("已选择 " + selectedCount + " 个应用");
        }
    }

    /**
     * Adds the row to settingsContainer immediately and tags it with its summary TextView so
     * callers can update that text later.
     */
    public final LinearLayout createRow(String title, String summary) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dpToPx(76));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView primary = createLabel(title, 17, titleColor);
        TextView secondary = createLabel(summary, 14, subtitleColor);
        primary.setPadding(0, 0, 0, dpToPx(3));
        texts.addView(primary);
        texts.addView(secondary);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        settingsContainer.addView(row, new LinearLayout.LayoutParams(-1, -2));
        row.setTag(secondary);
        return row;
    }

    public final TextView createLabel(String text, int size, int color) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        return label;
    }

    /**
     * Shows the stored value from PortalUtils.getBooleanSetting; a tap anywhere on the row is
     * forwarded to the switch through ActionClickListener.
     */
    public final void addSwitchRow(String title, String summary, String key) {
        LinearLayout row = createRow(title, summary);
        Switch toggle = new Switch(this);
        toggle.setContentDescription(title);
        toggle.setChecked(PortalUtils.getBooleanSetting(this, key));
        row.addView(toggle);
        // The listener is attached after setChecked, so setting the initial state does not fire
        // it.
        toggle.setOnCheckedChangeListener(new SwitchListener(this, toggle, key));
        row.setOnClickListener(new ActionClickListener(toggle, 2));
    }

}
