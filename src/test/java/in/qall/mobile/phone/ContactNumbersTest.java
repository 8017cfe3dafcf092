/*
 * Unit tests for ContactNumbers, with no Android runtime. They cover cleaning SIP and tel strings
 * to dialable digits, short-number and extension checks, building lookup candidates through a
 * callback, and forming a display label. The candidates helper wraps the callback to record which
 * forms were asked about and to answer them from query and result pairs.
 */
package in.qall.mobile.phone;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import kotlin.Pair;
import org.junit.Test;

/** Number cleaning, lookup candidates and call labels. */
public class ContactNumbersTest {
    private static final ContactNumbers C = ContactNumbers.INSTANCE;
    private final List<String> asked = new ArrayList<>();

    private List<String> candidates(String raw, String... answers) {
        asked.clear();
        return C.candidates(raw, n -> {
            asked.add((String) n);
            // answers is read in pairs: when a query equals an even entry, the entry after it is
            // returned, and any other query gets null.
            for (int i = 0; i < answers.length; i += 2) if (answers[i].equals(n)) return answers[i + 1];
            return null;
        });
    }

    @Test
    public void clean() {
        // Cleaning drops the sip scheme, spaces and host. It keeps a leading plus and drops dashes
        // and anything after a semicolon.
        assertEquals("0123456789", C.clean(" sip:0123 456789@host"));
        assertEquals("+1555", C.clean("tel:+1-555;ext=2"));
        // A plus with no digits cleans to empty, and so does null.
        assertEquals("", C.clean("+abc"));
        assertEquals("", C.clean(null));
    }

    @Test
    public void digitsShortAndExtensionMatch() {
        assertEquals("101", C.digits("(1-0-1)"));
        assertEquals("", C.digits(null));
        // 123-456 has six digits and counts as short, while seven digits does not.
        assertTrue(C.isShort("123-456"));
        assertFalse(C.isShort("123-4567"));
        assertTrue(C.exactExtensionMatch("101", "(101)"));
        assertFalse(C.exactExtensionMatch("101", "102"));
        assertFalse(C.exactExtensionMatch("abc", "xyz"));
    }

    @Test
    public void candidates() {
        // An extension-length number gives no candidates and asks nothing.
        assertEquals(List.of(), candidates("sip:101@host"));
        assertEquals(List.of(), asked);
        // For 0123456789 the callback is asked about the cleaned form and the form without the
        // leading zero. Their answers, +44123456789 and +1123, follow the two forms in that order.
        assertEquals(List.of("0123456789", "123456789", "+44123456789", "+1123"),
                candidates("sip:0123 456789@host", "0123456789", "+44123456789", "123456789", "+1123"));
        assertEquals(List.of("0123456789", "123456789"), asked);
        // Neither answer appears here, so answers are filtered before they are added.
        assertEquals(List.of("0123456789", "123456789"), candidates("0123456789", "0123456789", "+123456", "123456789", "0044123"));
        assertEquals(List.of("0123456789", "123456789", "+44123456789"),
                candidates("0123456789", "0123456789", "+44123456789", "123456789", "+44123456789"));
        // A leading 00 becomes a plus form without asking, only the raw form is queried, and its
        // answer comes last.
        assertEquals(List.of("00441234567", "+441234567", "+449991234567"), candidates("00441234567", "00441234567", "+449991234567"));
        assertEquals(List.of("00441234567"), asked);
        assertEquals(List.of("1234567", "+11234567"), candidates("1234567", "1234567", "+11234567"));
        assertEquals(List.of("1234567"), asked);
        // A tel number that already has a plus comes back cleaned, with no queries.
        assertEquals(List.of("+441234567"), candidates("tel:+44 1234567"));
        assertEquals(List.of(), asked);
    }

    @Test
    public void meaningfulSipName() {
        assertNull(C.meaningfulSipName("101", null));
        assertNull(C.meaningfulSipName("101", "  "));
        // A name is not meaningful when it is blank or is only the extension, even with spaces or
        // in brackets. A different name is trimmed and returned.
        assertNull(C.meaningfulSipName(" 101 ", " 101 "));
        assertNull(C.meaningfulSipName("101", "(101)"));
        assertEquals("Desk 101", C.meaningfulSipName("101", " Desk 101 "));
        assertEquals("102", C.meaningfulSipName("101", "102"));
    }

    @Test
    public void label() {
        // The pair is title and subtitle. A contact name takes the title, and the extension and
        // SIP name join with a middle dot. A SIP name equal to the title, ignoring case, is not
        // repeated. With nothing at all, the title falls back to Unknown caller.
        assertEquals(new Pair<>("Asha Rao", "101 \u00b7 Desk"), C.label(" 101 ", "Desk", " Asha Rao "));
        assertEquals(new Pair<>("Desk", "101"), C.label("101", "desk", "Desk"));
        assertEquals(new Pair<>("Asha", "Bob"), C.label(null, "Bob", "Asha"));
        assertEquals(new Pair<>("Bob", "101"), C.label("101", "Bob", "  "));
        assertEquals(new Pair<>("101", ""), C.label(" 101 ", "(101)", null));
        assertEquals(new Pair<>("Unknown caller", ""), C.label(null, null, null));
    }
}
