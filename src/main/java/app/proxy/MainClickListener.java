/*
 * Dispatches the main screen's clicks by action code. The actions are navigation to the drawer,
 * node page, home and web pages, the connect button, subscription sync, login submission, the
 * password visibility toggle, and a default step that starts server contact. Long-running work
 * goes to the ProxyConfig executors along with sessionId values. Checks on the syncing,
 * connecting, loggingIn, loggingOut and started flags skip an action while related work is flagged
 * as in progress.
 */
package app.proxy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.nordevan.app.MainActivity;
import com.nordevan.app.MihomoVpnService;
import com.nordevan.app.R;

import org.json.JSONObject;

public final class MainClickListener implements View.OnClickListener {
        public final int action;
        public final MainActivity activity;

        public MainClickListener(MainActivity mainActivity, int n) {
            action = n;
            activity = mainActivity;
        }

        @Override
        public void onClick(View view) {
            switch (action) {
                case 0: {
                    activity.showDrawer();
                    break;
                }
                case 1: {
                    activity.openUrl("/user/invite", "邀请好友");
                    break;
                }
                case 2: {
                    activity.showNodePage();
                    break;
                }
                case 3: {
                    activity.openUrl("/user/shop", "续费");
                    break;
                }
                case 4: {
                    MainActivity mainActivity = activity;
                    String message = "";
                    // While the VPN service reports running, a tap sends the STOP action, but only
                    // if a service instance exists. Otherwise the tap does nothing while a sync or
                    // connect is in progress.
                    if ("running".equals(MihomoVpnService.status)) {
                        if (MihomoVpnService.instance != null) {
                            mainActivity.startService(new Intent(mainActivity, MihomoVpnService.class).setAction("com.nordevan.app.STOP"));
                        }
                    } else if (!mainActivity.syncing && !mainActivity.connecting) {
                        // With no login and no local config the login screen is shown. With a
                        // local config the plan checks below are skipped.
                        if (!mainActivity.isLoggedIn() && !mainActivity.hasLocalConfig()) {
                            mainActivity.showLogin();
                        } else {
                            if (!mainActivity.hasLocalConfig()) {
                                JSONObject traffic = mainActivity.userInfo.optJSONObject("traffic");
                                // Traffic counts as used up when used is at least total; for
                                // example, used 10 and total 10 blocks the connection. A missing
                                // used reads as 0 through optLong. An account class of 0 or less
                                // also blocks, but only when class is present.
                                if (traffic != null && traffic.has("total")
                                        && traffic.optLong("used") >= traffic.optLong("total")) {
                                    message = "可用流量已用完，请续费套餐后再试。";
                                } else if (mainActivity.userInfo.has("class") && mainActivity.userInfo.optInt("class") <= 0) {
                                    message = "当前账号尚无可用套餐，请先开通或续费。";
                                }
                            }
                            // A blocking message shows a dialog whose positive button opens the
                            // shop. Otherwise a missing profile starts a sync with both flags
                            // true, and a ready profile starts the VPN directly.
                            if (!message.isEmpty()) {
                                new AlertDialog.Builder(mainActivity).setTitle("暂时无法连接")
                                        .setMessage(message).setPositiveButton("查看套餐", new DialogClickListener(mainActivity, 0))
                                        .setNegativeButton("取消", null).show();
                            } else if (!mainActivity.isProfileReady()) {
                                mainActivity.syncAccount(true, true);
                            } else {
                                mainActivity.startVpn();
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    MainActivity mainActivity = activity;
                    // The manual sync runs only when no sync is in progress and a profile URL is
                    // known. Its second flag is false, unlike the sync started by the connect
                    // path.
                    if (!mainActivity.syncing && !mainActivity.profileUrl.isEmpty()) {
                        mainActivity.syncAccount(true, false);
                    }
                    break;
                }
                case 6: {
                    MainActivity mainActivity = activity;
                    if (!mainActivity.isLoggedIn() && !mainActivity.hasLocalConfig()) {
                        mainActivity.showLogin();
                    } else {
                        mainActivity.showHome();
                    }
                    break;
                }
                case 7: {
                    activity.hideDrawer();
                    break;
                }
                case 8: {
                    MainActivity mainActivity = activity;
                    // Submission is ignored while a login or logout is under way. An empty account
                    // is checked before an empty password, so each press focuses only the first
                    // missing field and shows a single message.
                    if (!mainActivity.loggingIn && !mainActivity.loggingOut) {
                        String account = mainActivity.accountInput.getText().toString().trim();
                        String password = mainActivity.passwordInput.getText().toString();
                        String error;
                        if (account.isEmpty()) {
                            mainActivity.accountInput.requestFocus();
                            error = "请输入账号";
                        } else {
                            if (!password.isEmpty()) {
                                mainActivity.loggingIn = true;
                                // The new session value is passed to the ProfileActionTask.
                                // loggingIn is set before the UI refresh, and the keyboard is
                                // hidden before the task runs on the I/O executor.
                                int n = ++mainActivity.sessionId;
                                mainActivity.refreshLoginUi();
                                ((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(mainActivity.passwordInput.getWindowToken(), 0);
                                ProxyConfig.ioExecutor.execute(new ProfileActionTask(mainActivity, account, password, n, 0));
                                // This break leaves the case early, so the message call below is
                                // skipped once the login task has started.
                                break;
                            }
                            mainActivity.passwordInput.requestFocus();
                            error = "请输入密码";
                        }
                        mainActivity.showLoginMessage(error);
                    }
                    break;
                }
                case 9: {
                    MainActivity mainActivity = activity;
                    int inputType = mainActivity.passwordInput.getInputType();
                    // showPassword is true while the field is masked, so each tap flips masked to
                    // visible and back. The cursor goes to the end of the text, and once the
                    // password is visible the button is described with the hide string.
                    boolean showPassword = (inputType & InputType.TYPE_MASK_VARIATION)
                            == InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    mainActivity.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | (showPassword
                            ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    EditText editText = mainActivity.passwordInput;
                    editText.setSelection(editText.length());
                    view.setContentDescription(mainActivity.getString(showPassword ? R.string.hide_password : R.string.show_password));
                    break;
                }
                case 10: {
                    activity.openUrl("/auth/register", "");
                    break;
                }
                case 11: {
                    activity.openUrl("/password/reset", "");
                    break;
                }
                default: {
                    MainActivity mainActivity = activity;
                    // started makes this step run once: after the first tap, later taps do
                    // nothing. BackgroundTask is built in its (boolean, int) form, which is mode
                    // 1, so showErrors true forces a fresh base-URL discovery before the boot
                    // config fetch.
                    if (mainActivity.started) break;
                    mainActivity.started = true;
                    mainActivity.connectingText = "正在连接服务器…";
                    mainActivity.refreshLoginUi();
                    int n = mainActivity.sessionId;
                    ProxyConfig.ioExecutor.execute((Runnable)new BackgroundTask(mainActivity, true, n));
                }
            }
        }
    }
