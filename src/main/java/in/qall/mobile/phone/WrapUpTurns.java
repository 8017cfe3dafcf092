/*
 * Owes one turn whenever a reported ready count rises above the last one seen, and lets take spend
 * it once, never while a call is on screen.
 */
package in.qall.mobile.phone;

public final class WrapUpTurns {
    private int seen;
    private boolean owed;

    public final void clear() {
        seen = 0;
        owed = false;
    }

    public final void callEnded() {
        // Resetting seen means the next nonzero report after a call counts as a rise.
        seen = 0;
    }

    public final boolean take(boolean callOnScreen, boolean advanceNow) {
        if (!owed || callOnScreen) return false;
        owed = false;
        return advanceNow;
    }

    public final void report(int readyCount) {
        if (readyCount == 0) {
            owed = false;
        } else if (readyCount > seen) {
            owed = true;
        }
        seen = readyCount;
    }
}
