package app.shared;

/** SubscriptionClient's request gate; it only constructs one. */
public final class TaskLimiter {
    public TaskLimiter() {
    }
}
