/*
 * IOException for server refusals and expired sessions, which callers rethrow unchanged.
 */
package app.shared;

import java.io.IOException;

public final class SubscriptionException extends IOException {

    public SubscriptionException(String message) {
        super(message);
    }
}
