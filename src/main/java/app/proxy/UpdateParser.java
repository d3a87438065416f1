/*
 * Holds the shared schedule state for update checks, and turns an update response into UpdateInfo,
 * rejecting malformed data with an IOException.
 */
package app.proxy;

import java.io.IOException;

import org.json.JSONObject;

public final class UpdateParser {
        public boolean inProgress;
        public boolean checked;
        public long nextCheckTime;

        public static UpdateInfo parseResponse(JSONObject response) throws IOException {
            long versionCode;
            String versionText = String.valueOf(response.opt("version_code"));
            try {
                // version_code must be a positive decimal with no sign or leading zero that fits
                // an int, so "042", "-1" and 3000000000 are all rejected. A missing key becomes
                // the string "null" through String.valueOf and fails as well.
                if (!versionText.matches("[1-9][0-9]*")) {
                    throw new NumberFormatException();
                }
                versionCode = Long.parseLong(versionText);
                if (versionCode > Integer.MAX_VALUE) {
                    throw new NumberFormatException();
                }
            }
            catch (NumberFormatException numberFormatException) {
                throw new IOException("更新接口未返回有效版本码");
            }
            // Codes up to 10002 mean no update, and in that case no download URL is required.
            if (versionCode <= 10002L) {
                return new UpdateInfo(false, "", "");
            }
            // A download URL is required only when an update exists; an empty normalized result is
            // treated as invalid.
            String downloadUrl = BootstrapAd.normalizeHttpsUrl(response.optString("download", ""));
            if (downloadUrl.isEmpty()) {
                throw new IOException("更新接口未返回有效的 HTTPS 下载地址");
            }
            return new UpdateInfo(true, response.optString("description", "有新版本可供下载。"), downloadUrl);
        }
    }
