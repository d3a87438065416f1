package app.proxy;

import android.content.SharedPreferences;

import app.shared.SubscriptionClient;

import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
        public final SubscriptionClient client;
        public final boolean notifyUser;

        public UpdateCheckTask(SubscriptionClient client2, boolean bl) {
            client = client2;
            notifyUser = bl;
        }

        @Override
        public void run() {
            JSONObject jSONObject;
            SubscriptionClient subscriptionClient = client;
            boolean bl = notifyUser;
            UpdateInfo updateInfo = null;
            String string;
            try {
                // Locking on the client keeps this request and cache write from interleaving with
                // other threads that lock it. The raw response is cached before parsing, so an
                // invalid one is still stored.
                synchronized (subscriptionClient) {
                    jSONObject = subscriptionClient.requestJson("/v1/update", true);
                    ((SharedPreferences) subscriptionClient.store.data).edit().putString("update", jSONObject.toString()).apply();
                }
                updateInfo = UpdateParser.parseResponse(jSONObject);
                string = null;
            }
            catch (Exception exception) {
                string = ProxyConfig.friendlyErrorMessage(exception);
            }
            // Exactly one result is always posted to the main thread: either info or an error
            // message, never both.
            UpdateChecker.mainHandler.post(new UpdateResultRunnable(updateInfo, string, bl));
        }
    }
