/*
 * Handles the home popup menu. Item id 1 refreshes the node list, from the stored profile link or
 * else from the account. Any other item starts a latency test of every selectable node in the
 * current proxy group. Both paths call resetTasks and capture sessionId before queuing work, so
 * the tasks they start can discard results that belong to an older session. The test fans out one
 * ProxyLatencyTask per node on workerExecutor, and all of them share one countdown through their
 * UiTask callbacks.
 */
package app.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nordevan.app.MainActivity;
import com.nordevan.app.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MenuActionListener implements PopupMenu.OnMenuItemClickListener {
        public final MainActivity activity;

        public MenuActionListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == 1) {
                // A second refresh is refused while one is in progress; returning true still
                // consumes the menu event.
                if (activity.syncing) {
                    activity.toast("正在更新节点，请稍候");
                    return true;
                }
                // The app preferences take precedence, the config store's preferences supply the
                // fallback, and an empty or blank result means there is no link.
                String storedProfileUrl = activity
                        .getSharedPreferences("app", Context.MODE_PRIVATE)
                        .getString(
                                "profile_url",
                                ((SharedPreferences) activity.configStore.store.data)
                                        .getString("profile_url", ""));
                if (storedProfileUrl != null && !storedProfileUrl.trim().isEmpty()) {
                    activity.resetTasks();
                    int requestId = activity.sessionId;
                    // A logged-out user passes an empty user to ProfileActionTask kind 3.
                    String currentUser = activity.isLoggedIn() ? activity.getCurrentUser() : "";
                    activity.syncing = true;
                    activity.syncMessage = "正在更新节点列表…";
                    activity.refreshHomeStatus();
                    activity.toast(activity.syncMessage);
                    ProxyConfig.ioExecutor.execute(
                            new ProfileActionTask(activity, storedProfileUrl, requestId, currentUser, 3));
                } else if (activity.isLoggedIn()) {
                    // Without a link, a logged-in user gets an account sync instead.
                    activity.syncAccount(true, false);
                } else {
                    activity.toast("当前线路没有可更新的订阅链接");
                }
                return true;
            }
            if (activity.testingNodes) {
                activity.toast("正在检测节点，请稍候");
                return true;
            }
            // proxyInfo maps names to proxy objects, and the current group's all array lists its
            // members by name.
            JSONObject proxies = activity.proxyInfo.optJSONObject(activity.currentProxy);
            JSONArray names = proxies == null ? null : proxies.optJSONArray("all");
            if (names == null || !activity.isProfileReady()) {
                activity.toast("暂无可测速的节点");
                return true;
            }
            ArrayList<String> selectable = new ArrayList<>();
            for (int i = 0; i < names.length(); i++) {
                String name = names.optString(i);
                // Only names that isSelectableProxy accepts are tested; for example, if 2 of 5
                // names are rejected, 3 tasks are queued and remaining starts at 3.
                if (ProxyConfig.isSelectableProxy(activity.proxyInfo.optJSONObject(name), name)) {
                    selectable.add(name);
                }
            }
            if (selectable.isEmpty()) {
                activity.toast("暂无可测速的节点");
                return true;
            }
            activity.resetTasks();
            activity.testingNodes = true;
            // Captured after resetTasks, so every task compares against the generation and session
            // values current at launch.
            int generation = activity.speedTestGeneration;
            int requestId = activity.sessionId;
            // One counter is shared by every UiTask callback created below, so with 3 nodes all
            // three callbacks count down the same value.
            AtomicInteger remaining = new AtomicInteger(selectable.size());
            for (String nodeName : selectable) {
                activity.latencyByNode.put(nodeName, "测速中");
            }
            // populateNodes runs before the row scan below, which reads nodesList rows by node
            // name.
            activity.populateNodes();
            activity.toast("正在检测 " + selectable.size() + " 个节点");
            for (String name : selectable) {
                // Find the row already shown for this node so its delay label can be updated in place
                TextView view = null;
                // view stays null when no list is shown or no row matches, and the task is still
                // queued.
                if (activity.nodesList != null) {
                    for (int index = 0; index < activity.nodesList.getChildCount(); index++) {
                        View row = activity.nodesList.getChildAt(index);
                        TextView nm = row.findViewById(R.id.tvName);
                        if (nm != null && name.equals(nm.getText().toString())) {
                            view = row.findViewById(R.id.tvDelay);
                            break;
                        }
                    }
                }
                UiTask callback = new UiTask(activity, remaining, 4);
                ProxyConfig.workerExecutor.execute(
                        new ProxyLatencyTask(activity, generation, requestId, name, view, callback));
            }
            return true;
        }
    }
