/*
 * Works out how long to wait before the next wrap-up look, based on the time since wrap-up began.
 */
package in.qall.mobile.phone;

/** Delays between wrap-up looks: every 5 s for the first 90 s, then every 30 s until six minutes
 *  have passed. */
public final class WrapUpLooks {

    public static final WrapUpLooks INSTANCE = new WrapUpLooks();

    private WrapUpLooks() {}

    /** Wait before the next look, or null when the looks should stop. */
    public Long nextDelayMs(long elapsedMs) {
        if (elapsedMs >= UNTIL_MS) return null;
        // Example: at 60 000 ms it waits 5 s, at 90 000 ms it waits 30 s, and at 360 000 ms it
        // returns null.
        return elapsedMs < FAST_FOR_MS ? FAST_MS : SLOW_MS;
    }

    private static final long FAST_MS = 5_000;
    private static final long FAST_FOR_MS = 90_000;
    private static final long SLOW_MS = 30_000;
    private static final long UNTIL_MS = 360_000;
}
