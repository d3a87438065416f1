package app.proxy;

import android.database.Cursor;
import android.net.Uri;

import com.nordevan.app.MainActivity;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import app.shared.SubscriptionClient;

/**
 * The constructor picks the job. Kind 0 reads a picked file and hands it to ProfileImportTask.
 * Kind 1 applies a chosen subscription on the UI thread.
 */
public final class ConfigImportTask implements Runnable {
    public final MainActivity activity;
    public final int requestId;

    public final int kind;

    public final Object payload;
    public final String name;

    /**
     * For kind 0, payload holds the Uri and name holds the subscription type.
     */
    public ConfigImportTask(MainActivity activity, Uri uri, int requestId, String subscriptionType) {
        this.kind = 0;
        this.activity = activity;
        this.payload = uri;
        this.requestId = requestId;
        this.name = subscriptionType;
    }

    /**
     * For kind 1, payload is the subscription JSON and name is the label shown in the toast.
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
                int requestId = this.requestId;
                String subscriptionType = (String) name;
                SubscriptionClient store = MainActivity.sharedStore;
                MainActivity activity = this.activity;
                activity.getClass();
                try {
                    InputStream input = activity.getContentResolver().openInputStream(uri);
                    Throwable throwable = null;
                    try {
                        // A null stream becomes an IOException, so it reaches the same error
                        // report as any other read failure.
                        if (input == null) {
                            throw new IOException("无法打开文件");
                        }
                        String config = MainActivity.readLimited(input);
                        // Use the file's display name when the provider offers one
                        String name = "导入的配置";
                        // Any failure while querying the display name keeps the default title and
                        // does not stop the import.
                        try {
                            Cursor c = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                            Throwable throwable2 = null;
                            try {
                                // A null cursor or an empty result leaves the default name.
                                if (c != null && c.moveToFirst()) {
                                    name = c.getString(0);
                                }
                            } catch (Throwable t4) {
                                throwable2 = t4;
                                throw t4;
                            } finally {
                                if (c != null) {
                                    if (throwable2 != null) {
                                        try {
                                            c.close();
                                        } catch (Throwable t6) {
                                            throwable2.addSuppressed(t6);
                                        }
                                    } else {
                                        c.close();
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                            name = "导入的配置";
                        }
                        // The import itself is queued on ioExecutor. requestId is passed on so the
                        // result can be matched against the session.
                        ProxyConfig.ioExecutor.execute(new ProfileImportTask(activity, config, name, "", subscriptionType, requestId));
                    } catch (Throwable t8) {
                        throwable = t8;
                        throw t8;
                    } finally {
                        if (input != null) {
                            if (throwable != null) {
                                try {
                                    input.close();
                                } catch (Throwable t10) {
                                    throwable.addSuppressed(t10);
                                }
                            } else {
                                input.close();
                            }
                        }
                    }
                } catch (Throwable error) {
                    // Failures while opening, reading or closing the file are posted as
                    // ErrorReportTask kind 0.
                    activity.handler.post(new ErrorReportTask(activity, error, 0));
                }
                return;
            default:
                MainActivity activity2 = this.activity;
                int requestId2 = this.requestId;
                JSONObject subscriptionInfo = (JSONObject) payload;
                String name2 = this.name;
                // Kind 1 does nothing if the session has changed since the choice was made.
                if (requestId2 != activity2.sessionId) return;
                activity2.subscriptionInfo = subscriptionInfo;
                // proxyInfo becomes the subscription's "proxies" object, or null when it has none.
                activity2.proxyInfo = subscriptionInfo.optJSONObject("proxies");
                activity2.showHome();
                activity2.toast("已选择 " + name2);
        }
    }
}
