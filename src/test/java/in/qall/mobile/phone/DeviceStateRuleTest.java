/*
 * Checks the pure rules of DeviceStateRule: how a Snapshot is read from a loosely typed state map,
 * written to and parsed from a pipe-separated string, and when worthSending reports that a new
 * reading should go out. Its third argument acts as the milliseconds since the last send, tested
 * against QUIET_MS and EVERY_MS. The cases are traced as fixed inputs, so each assertion pins one
 * boundary.
 */
package in.qall.mobile.phone;

import static org.junit.Assert.*;

import in.qall.mobile.phone.DeviceStateRule.Snapshot;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/** When a device reading is worth sending, and how snapshots are stored. */
public class DeviceStateRuleTest {
    private static final DeviceStateRule R = DeviceStateRule.INSTANCE;
    /**
     * Field order, as of() shows: ringer mode, do-not-disturb, ring volume, battery level,
     * charging, power save.
     */
    private static final Snapshot BASE = new Snapshot("normal", false, 50, 80, false, false);
    private static final Snapshot EMPTY = new Snapshot(null, null, null, null, null, null);

    /**
     * Holds every field but ring volume fixed and passes exactly QUIET_MS, so only the volume rule
     * decides the result.
     */
    private static boolean volume(Integer last, Integer now) {
        return R.worthSending(new Snapshot("normal", false, last, 80, false, false),
                new Snapshot("normal", false, now, 80, false, false), DeviceStateRule.QUIET_MS);
    }

    /**
     * The same as volume, with battery level as the only field that changes.
     */
    private static boolean level(Integer last, Integer now) {
        return R.worthSending(new Snapshot("normal", false, 50, last, false, false),
                new Snapshot("normal", false, 50, now, false, false), DeviceStateRule.QUIET_MS);
    }

    @Test
    public void of() {
        Map<String, Object> state = new HashMap<>(Map.of("ringer", "silent", "dnd", true, "ringVolume", 7L,
                "battery", Map.of("level", 80.7, "charging", true), "powerSave", false));
        // A Long of 7 becomes the Integer 7, and a level of 80.7 becomes 80, so the fraction is
        // dropped, not rounded up.
        assertEquals(new Snapshot("silent", true, 7, 80, true, false), Snapshot.Companion.of(state));
        // Each value now has the wrong type (an int ringer, a string flag, a string volume, a
        // string battery), and each field is expected to come back null rather than fail.
        state.putAll(Map.of("ringer", 1, "dnd", "true", "ringVolume", "7", "battery", "full", "powerSave", 0));
        assertEquals(EMPTY, Snapshot.Companion.of(state));
    }

    @Test
    public void encodeAndParse() {
        assertEquals("normal|false|50|80|false|false", BASE.encode());
        // Null fields encode as empty text between the five separators.
        assertEquals("|||||", EMPTY.encode());
        assertEquals(BASE, Snapshot.Companion.parse(BASE.encode()));
        assertEquals(EMPTY, Snapshot.Companion.parse("|||||"));
        // Each field is parsed on its own: "yes" is read as false, "x" and empty text as null.
        assertEquals(new Snapshot(null, false, null, 5, true, null), Snapshot.Companion.parse("|yes|x|5|true|"));
        // A string with five or seven fields is rejected as a whole.
        assertNull(Snapshot.Companion.parse("normal|false|5|80|true"));
        assertNull(Snapshot.Companion.parse("normal|false|5|80|true||"));
    }

    @Test
    public void alwaysSentWithoutLastOrOnClockOrTimeout() {
        assertTrue(R.worthSending(null, BASE, 0));
        // A negative elapsed time still sends, even with nothing changed.
        assertTrue(R.worthSending(BASE, BASE, -1));
        assertTrue(R.worthSending(BASE, BASE, DeviceStateRule.EVERY_MS));
        // One millisecond short of EVERY_MS, an unchanged reading is held back.
        assertFalse(R.worthSending(BASE, BASE, DeviceStateRule.EVERY_MS - 1));
    }

    @Test
    public void ringerAndDndBeatTheQuietWindow() {
        assertTrue(R.worthSending(BASE, new Snapshot("silent", false, 50, 80, false, false), 10_000));
        assertTrue(R.worthSending(BASE, new Snapshot("normal", null, 50, 80, false, false), 0));
        // Before QUIET_MS has passed, changes to volume, level, charging and power save are all
        // held back.
        assertFalse(R.worthSending(BASE, new Snapshot("normal", false, 0, 10, true, true), DeviceStateRule.QUIET_MS - 1));
    }

    @Test
    public void afterQuietWindow() {
        long quiet = DeviceStateRule.QUIET_MS;
        assertTrue(R.worthSending(BASE, new Snapshot("normal", false, 50, 80, true, false), quiet));
        assertTrue(R.worthSending(BASE, new Snapshot("normal", false, 50, 80, false, true), quiet));
        assertFalse(R.worthSending(BASE, BASE, quiet));
        // Volume 5 to 0 counts, while 50 to 30 (a step of 20) counts and 50 to 31 (19) does not.
        assertTrue(volume(5, 0));
        assertTrue(volume(50, 30));
        assertFalse(volume(50, 31));
        // A missing volume on either side never counts.
        assertFalse(volume(50, null));
        assertFalse(volume(null, 50));
        // Level 80 to 75 (a step of 5) counts, 80 to 76 (4) does not.
        assertTrue(level(80, 75));
        assertFalse(level(80, 76));
        // Going from 16 to 15 counts though it is one point, while 15 to 12 does not.
        assertTrue(level(16, 15));
        assertFalse(level(15, 12));
        // Unlike volume, a missing level on either side always counts.
        assertTrue(level(80, null));
        assertTrue(level(null, 80));
    }
}
