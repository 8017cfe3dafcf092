/*
 * Pins Versions.compare: numeric core parts with missing parts taken as zero, a stable release
 * above its prereleases, and prerelease dot parts compared as numbers or as text.
 */
package in.qall.mobile.update;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Ordering rules of Versions.compare. */
public class VersionsTest {
    private static void order(String older, String newer) {
        // Only the sign is checked in each direction, whereas same needs exactly 0.
        assertEquals(older + " < " + newer, -1, Integer.signum(Versions.INSTANCE.compare(older, newer)));
        assertEquals(newer + " > " + older, 1, Integer.signum(Versions.INSTANCE.compare(newer, older)));
    }

    private static void same(String a, String b) {
        assertEquals(a + " == " + b, 0, Versions.INSTANCE.compare(a, b));
    }

    @Test
    public void coresCompareByNumericParts() {
        order("0.9.0", "1.0.0-beta.28");
        order("1.2.9", "1.10.0");
        order("1.2", "1.2.1");
        same("1.2", "1.2.0");
        // A core part that is not a number ranks as 0.
        same("x.2.0", "0.2.0");
    }

    @Test
    public void stableIsNewerThanItsPrerelease() {
        order("1.2.0-rc.2", "1.2.0");
        order("1.2.0", "1.2.1-rc.1");
    }

    @Test
    public void prereleasesCompareByDotParts() {
        order("1.0.0-beta.28", "1.0.0-beta.100");
        order("1.0.0-alpha.9", "1.0.0-beta.1");
        // A text part ranks above a numeric one, and a shorter run of equal parts is older.
        order("1.0.0-rc.9", "1.0.0-rc.a");
        order("1.0.0-beta", "1.0.0-beta.1");
        order("1.0.0-beta.2", "1.0.0-beta.2.1");
    }
}
