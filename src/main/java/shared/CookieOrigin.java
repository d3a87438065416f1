package shared;

/**
 * One cookie for the portal's CookieManager: the URL it is set for and the Set-Cookie style
 * string (name=value; Path; Secure; Expires).
 */
public final class CookieOrigin {
    public final String url;
    public final String value;

    public CookieOrigin(String url, String value) {
        this.url = url;
        this.value = value;
    }
}
