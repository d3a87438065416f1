/*
 * Runs one of the main screen's menu and profile actions, chosen by the action code given at
 * construction. Several cases build further MainMenuTask, UiTask or dialog listener objects that
 * bind later buttons back to codes here, so the profile page in case 0 wires its buttons to codes
 * 7, 8 and 9. Case 1 and the default case report back by posting through activity.handler: a
 * status result goes to UiFollowUpTask, while code 10 clears busy after a failed status query and
 * code 6 records a core start failure. Case 11 tears down the imported profile, stopping the VPN
 * service before its config file and preference keys are removed.
 */
package app.proxy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import bridge.Bridge;

import com.nordevan.app.MainActivity;
import com.nordevan.app.MihomoVpnService;
import com.nordevan.app.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainMenuTask implements Runnable {
    public final MainActivity activity;
    public final int action;
    public MainMenuTask(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                MainActivity activity = this.activity;
                // A logged-in user gets an account sync instead of the local profile page.
                if (activity.isLoggedIn()) {
                    activity.syncAccount(true, false);
                } else {
                    // Session id read before the page is built and handed to the view-config
                    // StateUpdateTask, which keeps this snapshot rather than any later value.
                    final int generation = activity.sessionId;
                    LinearLayout content = activity.buildNodesPage("profiles", "配置管理");
                    SharedPreferences prefs = activity.getSharedPreferences("app", Context.MODE_PRIVATE);
                    activity.addHint(content, "当前配置："
                            + (activity.isProfileReady()
                                    ? prefs.getString("profile_name", "当前配置") : "尚未导入")
                            + "\n使用标准订阅配置。连接时导入会重新建立 VPN。");
                    activity.addButton(content, "从文件导入", new MainMenuTask(activity, 7));
                    // The saved URL is offered only while a profile is ready; otherwise the field
                    // starts empty even if profile_url is still stored.
                    String recentUrl =
                            activity.isProfileReady()
                                    ? prefs.getString("profile_url", "") : "";
                    View urlLabel = activity.createLabel("订阅或配置 URL（HTTPS）", 14,
                            activity.textPrimaryColor);
                    content.addView(urlLabel);
                    EditText urlInput = new EditText(activity);
                    // A generated id is needed because setLabelFor links the label to the field by
                    // view id, and a new EditText has none.
                    urlInput.setId(View.generateViewId());
                    urlLabel.setLabelFor(urlInput.getId());
                    urlInput.setHint("订阅或配置 URL（HTTPS）");
                    urlInput.setText(recentUrl);
                    urlInput.setSingleLine(true);
                    urlInput.setTextSize(14);
                    urlInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    content.addView(urlInput, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    // UiTask is handed the EditText itself rather than its current text, which at
                    // this point is only the prefilled value.
                    activity.addButton(content, "下载并应用",
                            new UiTask(activity, urlInput, 3));
                    activity.addButton(content, "刷新当前订阅",
                            new MainMenuTask(activity, 8));
                    activity.addButton(content, "粘贴 YAML",
                            new MainMenuTask(activity, 9));
                    if (activity.isProfileReady()) {
                        activity.addButton(content, "查看配置",
                                new StateUpdateTask(activity, generation, 0));
                    }
                }
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                // On any Throwable, including a JSON parse failure of the traffic reply, code 10
                // is posted instead, which only clears busy; no proxy or log state changes.
                try {
                    // Parsed only to make sure the core answers with valid data
                    new JSONObject(Bridge.queryTraffic());
                    // Always empty, so the log loop in UiFollowUpTask appends nothing from this
                    // path.
                    JSONArray logs = new JSONArray();
                    JSONObject proxies = null;
                    // Proxies are queried only while the service reports running; otherwise null
                    // is passed and UiFollowUpTask keeps the proxy info it already has.
                    if ("running".equals(MihomoVpnService.status)) {
                        proxies = new JSONObject(Bridge.queryProxies());
                    }
                    activity.handler.post(new UiFollowUpTask(activity, proxies, logs, 1));
                } catch (Throwable th) {
                    activity.handler.post(new MainMenuTask(activity, 10));
                }
                break;
            }
            case 2: {
                MainActivity activity = this.activity;
                activity.hideDrawer();
                final String[] labels = {
                    "智能模式 · 国内直连，其他走加速线路",
                    "全局模式 · 全部流量走加速线路"
                };
                // values shares its indexes with labels; DialogChoiceListener receives values, not
                // labels.
                final String[] values = {"rule", "global"};
                String current = activity.getSharedPreferences("app", Context.MODE_PRIVATE).getString("mode", "rule");
                // Only the stored value "global" preselects the second item; "rule", a missing key
                // or any other string preselects the first.
                new AlertDialog.Builder(activity)
                        .setTitle("连接模式")
                        .setSingleChoiceItems(labels, "global".equals(current) ? 1 : 0,
                                new DialogChoiceListener(activity, values, 0))
                        .setNegativeButton("取消", null)
                        .show();
                break;
            }
            case 3: {
                MainActivity activity = this.activity;
                activity.hideDrawer();
                activity.toast("使用帮助暂未开放");
                break;
            }
            case 4: {
                MainActivity activity = this.activity;
                activity.hideDrawer();
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;
            }
            case 5: {
                MainActivity activity = this.activity;
                activity.hideDrawer();
                new AlertDialog.Builder(activity)
                        .setTitle("退出登录？")
                        .setMessage("将断开连接，并移除此账号的本地线路。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("退出登录", new DialogClickListener(activity, 1))
                        .show();
                break;
            }
            case 6: {
                MainActivity activity = this.activity;
                // The default case posts this code after core start fails.
                activity.syncError = "连接组件暂时不可用，请重试";
                activity.refreshHomeStatus();
                break;
            }
            case 7: {
                MainActivity activity = this.activity;
                // Records the session that asked for the file, so the picker result, delivered
                // later under REQUEST_IMPORT, can be matched to it.
                activity.importRequestSession = activity.sessionId;
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"), MainActivity.REQUEST_IMPORT);
                break;
            }
            case 8: {
                MainActivity activity = this.activity;
                // Uses the same rule as the profile page: without a ready profile the URL counts
                // as empty, so the toast appears even if profile_url is stored.
                String recentUrl = activity.isProfileReady()
                        ? activity.getSharedPreferences("app", Context.MODE_PRIVATE).getString("profile_url", "") : "";
                if (recentUrl.isEmpty()) {
                    activity.toast("当前配置没有订阅 URL");
                } else {
                    activity.importSubscription(recentUrl);
                }
                break;
            }
            case 9: {
                MainActivity activity = this.activity;
                final EditText input = new EditText(activity);
                input.setMinLines(8);
                input.setGravity(Gravity.TOP);
                input.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // The positive button gets no listener here; the dialog and input go to
                // DialogShowListener, which is attached before show() so it is in place when the
                // dialog appears.
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("粘贴订阅配置")
                        .setView(input)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("应用", null)
                        .create();
                dialog.setOnShowListener(new DialogShowListener(activity, dialog, input));
                dialog.show();
                break;
            }
            case 10: {
                // Case 1 posts this after a failed status query so busy does not stay set.
                this.activity.busy = false;
                break;
            }
            case 11: {
                MainActivity activity = this.activity;
                // The running service is stopped first, then the config file and profile keys are
                // removed; standalone is written as false rather than removed.
                MihomoVpnService service = MihomoVpnService.instance;
                if (service != null) {
                    service.stopVpn(true);
                }
                // AtomicFile.delete removes both the file and its backup copy.
                new AtomicFile(ProxyConfig.getConfigFile(activity)).delete();
                activity.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                        .remove("profile_owner")
                        .remove("profile_name")
                        .remove("profile_url")
                        .remove("default_group")
                        .remove("preferred_group")
                        .remove("selections")
                        .putBoolean("standalone", false)
                        .apply();
                break;
            }
            default: {
                // Starts the core with the application context, then loads status; any Throwable
                // from either posts code 6 instead.
                MainActivity activity = this.activity;
                try {
                    ProxyConfig.initCore(activity.getApplicationContext());
                    activity.loadStatus(false);
                } catch (Throwable ex) {
                    activity.handler.post(new MainMenuTask(activity, 6));
                }
            }
        }
    }
}
