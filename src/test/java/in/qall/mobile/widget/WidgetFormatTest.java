/*
 * Pins WidgetFormat's text shaping for the callbacks widget case by case: phone numbers, wait and
 * age texts, count pills, row chips, avatars, day-on-day change, and the badge's text and title.
 * The helpers build a minimal Owed row from a tried count and an optional Busy entry, so each chip
 * case varies only those two.
 */
package in.qall.mobile.widget;

import static org.junit.Assert.*;

import in.qall.mobile.widget.WidgetFormat.Change;
import in.qall.mobile.widget.WidgetFormat.Pill;
import in.qall.mobile.widget.WidgetFormat.Trend;
import java.util.List;
import kotlin.ranges.IntRange;
import org.junit.Test;

/** Text shaping of the widget. */
public class WidgetFormatTest {
    private static final WidgetFormat F = WidgetFormat.INSTANCE;

    private static String chip(Integer tried, String kind, String name, boolean mine, boolean inbound) {
        return F.rowChip(owed(tried, kind == null ? null : new WidgetSummary.Busy(kind, name, mine, inbound)));
    }

    private static WidgetSummary.Owed owed(Integer tried, WidgetSummary.Busy busy) {
        WidgetSummary.Tried t = tried == null ? null : new WidgetSummary.Tried(tried, null, null);
        return new WidgetSummary.Owed("+15550100", null, 0, null, null, t, null, busy);
    }

    @Test
    public void number() {
        // Spaces, dashes and brackets are dropped for +91 and +1 numbers and for a bare 10 digits,
        // which are grouped 5 5 or 3 3 4. A dashed 10-digit number and the two plus numbers below
        // keep their form, only trimmed.
        assertEquals("+91 98123 45678", F.number(" +91 98123-45678 "));
        assertEquals("+1 555 010 0000", F.number("+1 (555) 010-0000"));
        assertEquals("98123 45678", F.number("9812345678"));
        assertEquals("98123-45678", F.number("98123-45678"));
        assertEquals("+4420794600", F.number(" +4420794600"));
        assertEquals("+9198123456", F.number("+9198123456"));
    }

    @Test
    public void waited() {
        assertNull(F.waited(null));
        assertNull(F.waited(Double.NaN));
        assertNull(F.waited(-0.1));
        // The argument is in hours, and results round down, so anything under a minute still reads
        // 1m.
        assertEquals("1m", F.waited(0.0));
        assertEquals("59m", F.waited(59 / 60.0));
        assertEquals("1h", F.waited(1.5));
        assertEquals("1d", F.waited(24.0));
    }

    @Test
    public void ago() {
        // 10 s in the future reads just now, and 90 s reads 1m, rounded down.
        assertEquals("just now", F.ago(10_000, 0));
        assertEquals("1m ago", F.ago(0, 90_000));
        assertEquals("1h ago", F.ago(0, 3_600_000));
        assertEquals("2d ago", F.ago(0, 2 * 86_400_000L));
    }

    @Test
    public void pills() {
        // The range marks the count's characters in the text: 0..1 for 12, and 2..2 for the 3
        // after the dot and space.
        assertEquals(new Pill("12 missed", new IntRange(0, 1), null), F.missedPill(12));
        assertEquals(new Pill("3 tried", new IntRange(0, 0), null), F.triedPill(3));
        assertEquals(new Pill("\u25cf 3 on a call", new IntRange(2, 2), 0), F.onCall(3));
        assertEquals(new Pill("1 call", new IntRange(0, 0), null), F.callsPill(1));
        assertEquals(new Pill("10 calls", new IntRange(0, 1), null), F.callsPill(10));
        assertNull(F.onCall(null));
        assertNull(F.callsPill(null));
    }

    @Test
    public void rowChipAndTakenByOther() {
        // The user's own call wins over the tried count, a blank name falls back to on a call, and
        // a name shows only its first word once trimmed.
        assertEquals("you're calling", chip(2, "on_call", "Asha", true, false));
        assertEquals("ringing in", chip(null, "on_call", null, false, true));
        assertEquals("on a call", chip(null, "on_call", "  ", false, false));
        assertEquals("Asha on call", chip(null, "on_call", " Asha  Rao ", false, true));
        assertEquals("Asha calling", chip(null, "calling", "Asha Rao", false, false));
        assertEquals("someone calling", chip(null, "calling", null, false, false));
        // With no busy entry, a positive tried count gives called N×, and 0 or no count gives no
        // chip.
        assertEquals("called 2\u00d7", chip(2, null, null, false, false));
        assertNull(chip(0, null, null, false, false));
        assertNull(chip(null, null, null, false, false));

        assertFalse(F.takenByOther(owed(2, null)));
        assertFalse(F.takenByOther(owed(null, new WidgetSummary.Busy("calling", null, true, false))));
        // Only a busy entry that is not the user's own counts as taken.
        assertTrue(F.takenByOther(owed(null, new WidgetSummary.Busy("calling", null, false, false))));
    }

    @Test
    public void avatar() {
        assertEquals(4, F.avatar("+91 98123 45678"));
        assertEquals(4, F.avatar("919812345678"));
        assertEquals(1, F.avatar("tel:555-0100"));
    }

    @Test
    public void change() {
        // A rise from yesterday's 4 to 7 is WORSE with ▲, and a fall is BETTER with ▼. With no
        // count for yesterday, the change is SAME and has no text.
        assertEquals(new Change(Trend.WORSE, 3), F.change(7, 4));
        assertEquals("\u25B2 3 vs yesterday", F.change(7, 4).getText());
        assertEquals(new Change(Trend.BETTER, 3), F.change(4, 7));
        assertEquals("\u25BC 3 vs yesterday", F.change(4, 7).getText());
        assertEquals(new Change(Trend.SAME, 0), F.change(4, 4));
        assertEquals(new Change(Trend.SAME, 0), F.change(4, null));
        assertNull(F.change(4, null).getText());
    }

    @Test
    public void badge() {
        // At most three names are listed. The more count is the total minus three, giving 3 here,
        // but with a total of 0 it counts the one name left over.
        assertEquals("a, b, c and 3 more", F.badgeText(List.of("a", "b", "c", "d"), 6, null));
        assertEquals("a, b, c and 1 more", F.badgeText(List.of("a", "b", "c", "d"), 0, null));
        assertEquals("a, b and c", F.badgeText(List.of("a", "b", "c"), 3, null));
        assertEquals("a and b \u00b7 longest wait 2h", F.badgeText(List.of("a", "b"), 2, 2.0));
        assertEquals("a", F.badgeText(List.of("a"), 1, null));
        // With no names, the longest wait stands alone and is capitalised, and with neither there
        // is no text.
        assertEquals("Longest wait 5m", F.badgeText(List.of(), 4, 5 / 60.0));
        assertNull(F.badgeText(List.of(), 4, null));
        assertEquals("1 person needs a callback", F.badgeTitle(1));
        assertEquals("2 people need a callback", F.badgeTitle(2));
    }

    @Test
    public void initials() {
        assertEquals("#", F.initials(null));
        assertEquals("#", F.initials("  "));
        // Digits and bracketed words are skipped, and the initials come from the remaining words,
        // upper-cased; with nothing left, the result is #.
        assertEquals("#", F.initials("123 (x)"));
        assertEquals("A", F.initials(" asha "));
        assertEquals("BS", F.initials("123 bob (x) smith 9"));
    }
}
