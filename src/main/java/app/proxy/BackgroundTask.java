/*
 * Runs one of two background jobs on a worker thread and posts the outcome to the activity's
 * handler, so result and error tasks run on that handler's thread. The constructor that is called
 * sets the mode. The (activity, int, boolean) form initialises the core and loads proxies. The
 * (activity, boolean, int) form resolves the service base URL and fetches the boot configuration.
 * requestId is passed unchanged to whichever task is posted.
 */
package app.proxy;

import android.content.SharedPreferences;

import app.shared.SubscriptionClient;

import com.nordevan.app.MainActivity;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
        public final boolean showErrors;
        public final int requestId;
        public final MainActivity activity;
        public final int mode;

        /**
         * Mode 0. Only the argument order tells this constructor apart from the mode 1 one below.
         */
        public BackgroundTask(MainActivity activity, int requestId, boolean showErrors) {
            mode = 0;
            this.activity = activity;
            this.requestId = requestId;
            this.showErrors = showErrors;
        }

        public BackgroundTask(MainActivity activity, boolean showErrors, int requestId) {
            mode = 1;
            this.activity = activity;
            this.showErrors = showErrors;
            this.requestId = requestId;
        }

        @Override
        public void run() {
            switch (mode) {
                case 0: {
                    int n = requestId;
                    MainActivity mainActivity = activity;
                    var handler = mainActivity.handler;
                    try {
                        ProxyConfig.initCore(mainActivity.getApplicationContext());
                        // When no profile is ready, an empty JSONObject is posted in place of
                        // loaded proxies, so the result task still runs.
                        JSONObject jSONObject = mainActivity.isProfileReady() ? ProxyConfig.loadProxies(mainActivity) : new JSONObject();
                        handler.post((Runnable)new ResultApplyTask(mainActivity, n, jSONObject, 1));
                    } catch (Throwable throwable) {
                        // Failures are reported only when showErrors is set. Otherwise they are
                        // dropped and nothing is posted.
                        if (showErrors) {
                            handler.post((Runnable)new ErrorReportTask(mainActivity, throwable, 1));
                        }
                    }
                    break;
                }
                default: {
                    MainActivity mainActivity = activity;
                    boolean bl = showErrors;
                    int n = requestId;
                    try {
                        // In mode 1, showErrors forces a fresh discovery instead. The retry
                        // deadline and the stored discovery_time are cleared under the client's
                        // lock before resolveBaseUrl, so other synchronized users of the client
                        // cannot run between the reset and the new resolve.
                        if (bl) {
                            // forget the cached discovery before resolving again
                            SubscriptionClient configStore = mainActivity.configStore;
                            synchronized (configStore) {
                                configStore.nextDiscoveryRetry = 0L;
                                ((SharedPreferences) configStore.store.data).edit().remove("discovery_time").apply();
                                configStore.resolveBaseUrl();
                            }
                        } else {
                            mainActivity.configStore.resolveBaseUrl();
                        }
                        JSONObject jSONObject = mainActivity.configStore.fetchBootConfig();
                        mainActivity.handler.post((Runnable)new ResultApplyTask(mainActivity, n, jSONObject, 3));
                    } catch (Throwable throwable) {
                        // Any failure in resolving or fetching posts a StateUpdateTask with code 1
                        // in place of a result.
                        mainActivity.handler.post((Runnable)new StateUpdateTask(mainActivity, n, 1));
                    }
                }
            }
        }
    }
