/*
 * Checks WrapUpLooks' look delays by elapsed time, and WrapUpTurns' rule that take succeeds once
 * after the reported count rises. JUnit makes a fresh turns field for each test.
 */
package in.qall.mobile.phone;

import static org.junit.Assert.*;

import org.junit.Test;

/** Wrap-up look delays and the turns owed by ready-count reports. */
public class WrapUpTest {
    private final WrapUpTurns turns = new WrapUpTurns();

    @Test
    public void lookDelays() {
        WrapUpLooks looks = WrapUpLooks.INSTANCE;
        assertEquals(Long.valueOf(5_000), looks.nextDelayMs(89_999));
        assertEquals(Long.valueOf(30_000), looks.nextDelayMs(90_000));
        assertEquals(Long.valueOf(30_000), looks.nextDelayMs(359_999));
        assertNull(looks.nextDelayMs(360_000));
    }

    @Test
    public void onlyARiseOwesATurn() {
        assertFalse(turns.take(false, true));
        turns.report(2);
        assertTrue(turns.take(false, true));
        assertFalse(turns.take(false, true));
        turns.report(2);
        turns.report(1);
        assertFalse(turns.take(false, true));
        // A rise to 3 that is undone by a drop to 0 owes nothing, and the rise from 0 to 1 then
        // owes one.
        turns.report(3);
        turns.report(0);
        assertFalse(turns.take(false, true));
        turns.report(1);
        assertTrue(turns.take(false, true));
    }

    @Test
    public void takeWaitsForNoCallAndSpendsWithoutAdvancing() {
        turns.report(1);
        // A true first argument refuses without spending the turn, while a false second argument
        // spends it yet answers false.
        assertFalse(turns.take(true, true));
        assertTrue(turns.take(false, true));
        turns.report(2);
        assertFalse(turns.take(false, false));
        assertFalse(turns.take(false, true));
    }

    @Test
    public void callEndedAndClearForgetTheCount() {
        turns.report(2);
        turns.take(false, true);
        turns.callEnded();
        // callEnded forgets the count, so 2 again counts as a rise, and clear also drops the rise
        // to 5.
        turns.report(2);
        assertTrue(turns.take(false, true));
        turns.report(5);
        turns.clear();
        assertFalse(turns.take(false, true));
        turns.report(1);
        assertTrue(turns.take(false, true));
    }
}
