/*
 * Holds the result of one update check: whether a newer build exists, with its description and
 * download URL.
 */
package app.proxy;

public final class UpdateInfo {
        public final boolean available;
        public final String downloadUrl;
        public final String description;

        /**
         * Arguments come as description then URL, the reverse of the field order.
         */
        public UpdateInfo(boolean available, String description, String downloadUrl) {
            this.available = available;
            this.description = description;
            this.downloadUrl = downloadUrl;
        }
    }
