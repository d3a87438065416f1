package app.proxy;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * The launch screen's ad from the backend's /v1/broadcast data: splash_image, splash_target and
 * splash_seconds (the skip countdown, 3 when absent).
 */
public final class BootstrapAd {
    public final String imageUrl;
    public final String target;
    public final int seconds;

    public BootstrapAd(JSONObject data) {
        imageUrl = normalizeHttpsUrl(data.optString("splash_image", ""));
        target = normalizeHttpsUrl(data.optString("splash_target", ""));
        seconds = data.optInt("splash_seconds", 3);
    }

    /** The trimmed URL when it is https with a host, else "". */
    public static String normalizeHttpsUrl(String url) {
        String trimmed = url.trim();
        try {
            URI uri = new URI(trimmed);
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty()) {
                return trimmed;
            }
        } catch (URISyntaxException ignored) {
        }
        return "";
    }
}
