/*
 * Fetches update data on a worker thread and posts the outcome to the main-thread handler as an
 * UpdateResultRunnable. The outcome is either parsed UpdateInfo or a readable error message.
 */
package app.proxy;

import android.content.SharedPreferences;

import app.shared.SubscriptionClient;

import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
        public final SubscriptionClient client;
        public final boolean notifyUser;

        public UpdateCheckTask(SubscriptionClient client, boolean notifyUser) {
            this.client = client;
            this.notifyUser = notifyUser;
        }

        @Override
        public void run() {
            JSONObject response;
            SubscriptionClient subscriptionClient = client;
            UpdateInfo updateInfo = null;
            String error;
            try {
                // The request, and saving the raw response under "update", run under the client's
                // lock; parsing runs outside it. If parsing fails after the save, the raw response
                // stays stored but an error is reported.
                synchronized (subscriptionClient) {
                    response = subscriptionClient.requestJson("/v1/update", true);
                    ((SharedPreferences) subscriptionClient.store.data).edit().putString("update", response.toString()).apply();
                }
                updateInfo = UpdateParser.parseResponse(response);
                error = null;
            }
            catch (Exception exception) {
                error = ProxyConfig.friendlyErrorMessage(exception);
            }
            UpdateChecker.mainHandler.post(new UpdateResultRunnable(updateInfo, error, notifyUser));
        }
    }
