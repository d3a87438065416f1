/*
 * Runs one of two jobs, chosen by kind. Kind 0 reads a document the user picked through the
 * content resolver and hands its text to ProfileImportTask on ioExecutor. Kind 1 makes a chosen
 * subscription the activity's current one. Each constructor fixes kind and stores its main
 * argument in the shared payload field, so run casts payload back to a Uri or a JSONObject
 * according to kind. In kind 0, any throwable while opening or reading is posted to the activity's
 * handler as ErrorReportTask kind 0 instead of propagating.
 */
package app.proxy;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.nordevan.app.MainActivity;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class ConfigImportTask implements Runnable {
    public final MainActivity activity;
    public final int requestId;

    public final int kind;

    /**
     * Holds a Uri for kind 0 and a JSONObject for kind 1, and run casts it by kind, so the two
     * must never be mixed.
     */
    public final Object payload;
    public final String name;

    /**
     * For kind 0, payload holds the Uri and name holds the owner the imported profile is for.
     */
    public ConfigImportTask(MainActivity activity, Uri uri, int requestId, String owner) {
        this.kind = 0;
        this.activity = activity;
        this.payload = uri;
        this.requestId = requestId;
        this.name = owner;
    }

    /**
     * Kind 1: name is used only in the confirmation toast shown after the selection is applied.
     */
    public ConfigImportTask(MainActivity activity, int requestId, JSONObject subscriptionInfo, String name) {
        this.kind = 1;
        this.activity = activity;
        this.requestId = requestId;
        this.payload = subscriptionInfo;
        this.name = name;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Uri uri = (Uri) payload;
                // Copied here because a local variable named name, declared below, shadows the
                // field inside this block.
                String owner = name;
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    // openInputStream may return null, which is turned into an IOException so it
                    // takes the same error path as a failed read.
                    if (input == null) {
                        throw new IOException("无法打开文件");
                    }
                    String config = MainActivity.readLimited(input);
                    // Use the file's display name when the provider offers one
                    String name = "导入的配置";
                    try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (c != null && c.moveToFirst()) {
                            name = c.getString(0);
                        }
                    } catch (Exception ignored) {
                        name = "导入的配置";
                    }
                    // The url argument is empty for a file import, and the owner passed in by the
                    // caller is forwarded unchanged.
                    ProxyConfig.ioExecutor.execute(new ProfileImportTask(activity, config, name, "", owner, requestId));
                } catch (Throwable error) {
                    activity.handler.post(new ErrorReportTask(activity, error, 0));
                }
                return;
            default:
                JSONObject subscriptionInfo = (JSONObject) payload;
                // Drops the selection if the session changed after the task was created.
                if (requestId != activity.sessionId) return;
                activity.subscriptionInfo = subscriptionInfo;
                // proxyInfo becomes null when the subscription has no proxies object, because
                // optJSONObject returns null for a missing key.
                activity.proxyInfo = subscriptionInfo.optJSONObject("proxies");
                activity.showHome();
                activity.toast("已选择 " + name);
        }
    }
}
