/*
 * Static helpers that prepare the proxy core, read and store its configuration, and track which
 * node each group has selected. loadProxies first calls initCore, which engineReady guards. It
 * then builds a proxies model from one of three sources: the live core when the VPN service status
 * is "running", the saved config file previewed by the core, or an empty offline model. Selections
 * are stored in the "app" preferences as a JSON map from group to node. They are laid over
 * previewed data while offline and pushed to the core while running. pickDefaultGroup and the
 * selectable-proxy counters decide which selector group to show first.
 */
package app.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import bridge.Bridge;

import com.nordevan.app.MainActivity;
import com.nordevan.app.MihomoVpnService;

import go.Seq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 代理配置与内核控制的共享辅助方法。 */
public abstract class ProxyConfig {
    /**
     * Three shared pools of 1, 2 and 4 threads; the single-thread pool runs its tasks one at a
     * time, in submission order.
     */
    public static final ExecutorService singleExecutor =
        Executors.newSingleThreadExecutor();
    public static final ExecutorService ioExecutor =
        Executors.newFixedThreadPool(2);
    public static final ExecutorService workerExecutor =
        Executors.newFixedThreadPool(4);
    /**
     * Set only at the end of initCore; it is volatile, so other threads see the update without
     * locking.
     */
    public static volatile boolean engineReady;

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static File getConfigFile(Context context) {
        return new File(new File(context.getFilesDir(), "mihomo"), "config.yaml");
    }

    public static String getCurrentSelection(MainActivity view, JSONObject proxies, String group) {
        // Accepts either the full model or its inner "proxies" object.
        if (proxies != null) {
            JSONObject nested = proxies.optJSONObject("proxies");
            if (nested != null) {
                proxies = nested;
            }
        }
        JSONObject proxyGroup = proxies == null ? null : proxies.optJSONObject(group);
        if (proxyGroup == null) {
            return "";
        }
        String selected = proxyGroup.optString("now", "");
        try {
            // While the VPN is not running, the saved choice replaces "now", but only if it is
            // still in the group's "all" list. Example: now "A", saved "B", all ["A","B"] gives
            // "B". Malformed saved JSON leaves "now" unchanged.
            if (!"running".equals(MihomoVpnService.status)) {
                String saved = new JSONObject(
                    view.getSharedPreferences("app", MainActivity.MODE_PRIVATE).getString("selections", "{}")).optString(group, "");
                if (arrayContains(proxyGroup.optJSONArray("all"), saved)) {
                    selected = saved;
                }
            }
        } catch (Exception ignored) {
        }
        return selected;
    }

    /**
     * Falls back to toString() when the message is null or empty. Any message that mentions the
     * core components is replaced by a generic "initialization failed, please retry" text;
     * Locale.ROOT keeps the lowercasing independent of the device language.
     */
    public static String friendlyErrorMessage(Throwable error) {
        String message = error.getMessage();
        if (message == null || message.isEmpty()) {
            message = error.toString();
        }
        String lower = message.toLowerCase(Locale.ROOT);
        if (lower.contains("mihomo") || lower.contains("clash") || lower.contains("gvisor") || lower.contains("bridge")) {
            return "连接组件初始化失败，请重试";
        }
        return message;
    }

    public static void applyGlobalSelection(Context context, JSONObject proxies, String group) throws JSONException {
        // GLOBAL itself is skipped, since it would point GLOBAL at itself.
        if (proxies == null || group == null || group.isEmpty() || "GLOBAL".equals(group)) {
            return;
        }
        JSONObject global = proxies.optJSONObject("GLOBAL");
        // The core's GLOBAL selector is switched, and the choice saved, only when GLOBAL is a
        // visible selector that lists this group.
        if (isSelectorGroup(global) && arrayContains(global.optJSONArray("all"), group)) {
            Bridge.selectProxy("GLOBAL", group);
            saveSelection(context, "GLOBAL", group);
        }
    }

    public static boolean arrayContains(JSONArray array, String value) {
        // Matches exactly and case-sensitively; a null array or a null or empty value gives false,
        // so an empty saved choice never counts as present.
        if (array == null || value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public static void initCore(Context context) throws IOException {
        if (engineReady) {
            return;
        }
        File core = new File(context.getFilesDir(), "mihomo");
        if (!core.isDirectory() && !core.mkdirs()) {
            throw new IOException("无法创建内核目录");
        }
        File country = new File(core, "Country.mmdb");
        // The database asset is copied only when missing. AtomicFile commits only at finishWrite
        // and discards the temporary data on failWrite, so an interrupted copy never leaves a
        // partial file that this isFile check would accept.
        if (!country.isFile()) {
            AtomicFile atomicCountry = new AtomicFile(country);
            FileOutputStream fileOut = atomicCountry.startWrite();
            try (InputStream input = context.getAssets().open("Country.mmdb")) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, read);
                }
                atomicCountry.finishWrite(fileOut);
            } catch (Throwable error) {
                atomicCountry.failWrite(fileOut);
                throw error;
            }
        }
        Seq.setContext(context.getApplicationContext());
        Bridge.configureDiagnostics(false);
        Bridge.init(core.getAbsolutePath());
        // This is set last, so if any step above throws it stays false and the next call repeats
        // the whole setup.
        engineReady = true;
    }

    public static boolean isSelectorGroup(JSONObject proxy) {
        // A missing "hidden" counts as visible; the type matches "Selector" in any case, and an
        // "all" array is required.
        return proxy != null && !proxy.optBoolean("hidden")
            && "Selector".equalsIgnoreCase(proxy.optString("type"))
            && proxy.optJSONArray("all") != null;
    }

    /**
     * Priority order: the current group if it is a selector; otherwise the remembered preferred
     * group, unless that is GLOBAL; otherwise the non-GLOBAL selector with the most selectable
     * proxies. Returns an empty string when no selector exists.
     */
    public static String pickDefaultGroup(Context context, JSONObject preview, String currentGroup) {
        JSONObject proxies = preview == null ? null : preview.optJSONObject("proxies");
        if (proxies == null) {
            proxies = preview;
        }
        if (proxies == null) {
            return "";
        }
        if (isSelectorGroup(proxies.optJSONObject(currentGroup))) {
            return currentGroup;
        }
        String rememberedGroup = getPrefs(context).getString("preferred_group", "");
        if (!"GLOBAL".equals(rememberedGroup) && isSelectorGroup(proxies.optJSONObject(rememberedGroup))) {
            return rememberedGroup;
        }

        // The preview's own order is used when present; otherwise the order saved by an earlier
        // preview, and an empty array if that does not parse.
        JSONArray groupOrder = preview == null ? null : preview.optJSONArray("groupOrder");
        if (groupOrder == null) {
            try {
                groupOrder = new JSONArray(context.getSharedPreferences("app", Context.MODE_PRIVATE).getString("group_order", "[]"));
            } catch (Exception ignored) {
                groupOrder = new JSONArray();
            }
        }

        String bestGroup = "";
        // Starting at -1 means a selector with zero selectable proxies can still win.
        int bestCount = -1;
        HashSet<String> visited = new HashSet<>();
        for (int i = 0; i < groupOrder.length(); i++) {
            String name = groupOrder.optString(i);
            visited.add(name);
            JSONObject candidate = proxies.optJSONObject(name);
            if ("GLOBAL".equals(name) || !isSelectorGroup(candidate)) {
                continue;
            }
            int available = countSelectableProxies(proxies, candidate.optJSONArray("all"));
            // Only a strictly higher count replaces the best, so ties go to the group seen first.
            // With order ["X","Y"] and counts 3 and 3, X wins.
            if (available > bestCount) {
                bestCount = available;
                bestGroup = name;
            }
        }

        // Groups not listed in groupOrder are considered afterwards, in the JSON object's key
        // order, and can still win with a higher count. visited prevents counting a listed group
        // twice.
        Iterator<String> names = proxies.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (visited.contains(name) || "GLOBAL".equals(name)) {
                continue;
            }
            JSONObject candidate = proxies.optJSONObject(name);
            if (!isSelectorGroup(candidate)) {
                continue;
            }
            int available = countSelectableProxies(proxies, candidate.optJSONArray("all"));
            if (available > bestCount) {
                bestCount = available;
                bestGroup = name;
            }
        }
        return bestGroup;
    }

    /**
     * Counts the choices that resolve, in the same proxies map, to a leaf proxy. Nested groups and
     * names missing from the map do not count.
     */
    public static int countSelectableProxies(JSONObject proxies, JSONArray choices) {
        int count = 0;
        if (choices == null) {
            return 0;
        }
        for (int i = 0; i < choices.length(); i++) {
            String name = choices.optString(i);
            JSONObject node = proxies.optJSONObject(name);
            if (isSelectableProxy(node, name)) {
                count++;
            }
        }
        return count;
    }

    public static boolean isSelectableProxy(JSONObject node, String name) {
        // Anything with an "all" array is a group, not a node. Built-in non-proxy targets are
        // excluded below, matched by exact name or by type ignoring case.
        if (node == null || node.optJSONArray("all") != null) {
            return false;
        }
        if ("DIRECT".equals(name) || "REJECT".equals(name) || "REJECT-DROP".equals(name)
            || "PASS".equals(name) || "PASS-RULE".equals(name) || "COMPATIBLE".equals(name)) {
            return false;
        }
        String type = node.optString("type");
        return !"Direct".equalsIgnoreCase(type)
            && !"Reject".equalsIgnoreCase(type)
            && !"RejectDrop".equalsIgnoreCase(type)
            && !"Pass".equalsIgnoreCase(type)
            && !"PassRule".equalsIgnoreCase(type)
            && !"Compatible".equalsIgnoreCase(type)
            && !"Dns".equalsIgnoreCase(type);
    }

    public static JSONObject loadProxies(Context context) throws IOException, JSONException {
        initCore(context);
        JSONObject output;
        // Live data comes from the core; groupOrder is taken from preferences, where the preview
        // branch stores it.
        if ("running".equals(MihomoVpnService.status)) {
            output = new JSONObject(Bridge.queryProxies());
            output.put("offline", false);
            output.put("groupOrder", new JSONArray(getPrefs(context).getString("group_order", "[]")));
        } else if (getConfigFile(context).isFile()) {
            try (InputStream stream = new FileInputStream(getConfigFile(context))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // The size is checked before each write, so at most 8 MiB (8,388,608 bytes) is
                    // buffered; a file of exactly that size is accepted.
                    if (bytes.size() + read > 8 * 1024 * 1024) {
                        throw new IOException("线路文件超过大小限制");
                    }
                    bytes.write(buffer, 0, read);
                }
                output = new JSONObject(Bridge.previewConfig(bytes.toString("UTF-8")));
            }
            // Stored so the running branch and pickDefaultGroup can reuse the group order.
            getPrefs(context).edit().putString("group_order", output.optJSONArray("groupOrder").toString()).apply();
            JSONObject saved = new JSONObject(
                context.getSharedPreferences("app", MainActivity.MODE_PRIVATE).getString("selections", "{}"));
            JSONObject proxies = output.optJSONObject("proxies");
            // Lays saved choices over each group's "now" only where the saved node is still in
            // that group's "all"; other saved entries are ignored, though they stay in
            // preferences.
            Iterator<String> keys = saved.keys();
            while (keys.hasNext()) {
                String group = keys.next();
                JSONObject item = proxies == null ? null : proxies.optJSONObject(group);
                String now = saved.optString(group, "");
                if (item != null && arrayContains(item.optJSONArray("all"), now)) {
                    item.put("now", now);
                }
            }
        } else {
            // With no config file, callers get empty proxies and groupOrder rather than null.
            output = new JSONObject()
                .put("proxies", new JSONObject())
                .put("groupOrder", new JSONArray())
                .put("pendingProviders", new JSONArray())
                .put("offline", true);
        }
        return output;
    }

    public static void saveSelection(Context context, String group, String value) throws JSONException {
        // Read-modify-write of the selections map: a later save for the same group overwrites the
        // earlier one. Malformed stored JSON raises JSONException.
        JSONObject selections = new JSONObject(getPrefs(context).getString("selections", "{}"));
        selections.put(group, value);
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("selections", selections.toString()).apply();
    }

    public static void saveProfile(Context context, String yaml, String name, String url) throws IOException, JSONException {
        byte[] content = yaml.getBytes(StandardCharsets.UTF_8);
        // Uses the same 8 MiB limit that loadProxies applies when reading.
        if (content.length == 0 || content.length > 8 * 1024 * 1024) {
            throw new IOException("配置为空或超过 8 MiB");
        }
        // Core options are built with the DNS servers of the chosen network snapshot, or an empty
        // list when there is none, before the YAML is validated.
        NetworkSnapshot snapshot = NetworkSnapshot.selectBestNetwork(context, null);
        Bridge.configureOptions(PortalUtils.buildConfigJson(context,
            snapshot == null ? new ArrayList<>() : new ArrayList<>(snapshot.config.dnsServers)));
        Bridge.validateConfig(yaml);
        // The file is written only after validateConfig returns, and AtomicFile keeps the old file
        // if the write fails. The profile name and url are saved last, with a null url stored as
        // an empty string.
        AtomicFile atomicFile = new AtomicFile(getConfigFile(context));
        FileOutputStream fileOut = atomicFile.startWrite();
        try {
            fileOut.write(content);
            atomicFile.finishWrite(fileOut);
        } catch (Throwable error) {
            atomicFile.failWrite(fileOut);
            throw error;
        }
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
            .putString("profile_name", name).putString("profile_url", url == null ? "" : url).apply();
    }

    public static void selectProxy(Context context, String group, String value) throws IOException, JSONException {
        // Reloads the model and rejects a value that is no longer listed in a visible selector,
        // asking the user to refresh.
        JSONObject model = loadProxies(context);
        JSONObject proxies = model.optJSONObject("proxies");
        JSONObject selector = proxies == null ? null : proxies.optJSONObject(group);
        if (!isSelectorGroup(selector) || !arrayContains(selector.optJSONArray("all"), value)) {
            throw new IOException("这条线路已更新，请刷新后重试");
        }
        // While running, the core switches immediately and the choice is mirrored into GLOBAL. In
        // every case the choice is saved, and the group becomes the preferred one that
        // pickDefaultGroup checks second.
        if ("running".equals(MihomoVpnService.status)) {
            Bridge.selectProxy(group, value);
            applyGlobalSelection(context, proxies, group);
        }
        saveSelection(context, group, value);
        getPrefs(context).edit().putString("preferred_group", group).apply();
    }
}
