package app.proxy;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The instance fields hold the shared throttle state; parseResponse uses none of them.
 */
public final class UpdateParser {
        public boolean inProgress;
        public boolean checked;
        public long nextCheckTime;

        public static UpdateInfo parseResponse(JSONObject jSONObject) throws IOException {
            long l;
            String string = String.valueOf(jSONObject.opt("version_code"));
            try {
                // version_code must be a positive decimal without sign or leading zero, fitting an
                // int. "10003" passes; "010003", "1.0" or a missing key ("null") fail.
                if (!string.matches("[1-9][0-9]*")) {
                    throw new NumberFormatException();
                }
                l = Long.parseLong(string);
                if (l > Integer.MAX_VALUE) {
                    throw new NumberFormatException();
                }
            }
            catch (NumberFormatException numberFormatException) {
                throw new IOException("更新接口未返回有效版本码");
            }
            // Codes up to 10002 mean no update. A newer code without an HTTPS download URL is an
            // error.
            if (l <= 10002L) {
                return new UpdateInfo(false, "", "");
            }
            String string2 = BootstrapAd.normalizeHttpsUrl(jSONObject.optString("download", ""));
            if (string2.isEmpty()) {
                throw new IOException("更新接口未返回有效的 HTTPS 下载地址");
            }
            return new UpdateInfo(true, jSONObject.optString("description", "有新版本可供下载。"), string2);
        }
    }
