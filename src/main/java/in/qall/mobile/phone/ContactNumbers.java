/*
 * Reduces raw dialed numbers or SIP addresses to digits with an optional leading plus. It builds
 * an ordered list of lookup candidates with no duplicates, compares extensions by their digits,
 * and picks title and subtitle text for a call. clean and digits feed the other methods.
 * candidates also calls a supplied lookup callback that can turn a number into an international
 * "+" form.
 */
package in.qall.mobile.phone;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** Normalizes phone numbers and turns contact lookups into readable call labels. */
public final class ContactNumbers {

    /** Numbers with fewer digits than this are short (extensions). */
    public static final int MIN_EXTERNAL_DIGITS = 7;

    public static final ContactNumbers INSTANCE = new ContactNumbers();

    private ContactNumbers() {}

    /** The cleaned number, its variants without a leading "00" or "0", and the international
     *  ("+") numbers the lookup gives for it. */
    public List<String> candidates(String raw, Function1<String, String> lookup) {
        // Example: "sip:0123 456789@host" cleans to "0123456789", which adds the variant
        // "123456789"; then both forms are passed to the lookup.
        String target = clean(raw);
        // Short numbers get no candidates.
        if (isShort(target)) return Collections.emptyList();
        // LinkedHashSet drops duplicates but keeps insertion order, so the cleaned number always
        // comes first.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add(target);
        if (target.startsWith("00")) {
            out.add("+" + StringsKt.removePrefix(target, "00"));
        } else if (target.startsWith("0")) {
            out.add(StringsKt.removePrefix(target, "0"));
        }
        if (!target.startsWith("+")) {
            // The lookup result is kept only if it starts with "+" and has at least 7 digits. The
            // result for the variant without the zero needs only the "+".
            String international = lookup.invoke(target);
            if (international != null && international.startsWith("+") && digits(international).length() >= MIN_EXTERNAL_DIGITS) {
                out.add(international);
            }
            if (target.startsWith("0") && !target.startsWith("00")) {
                String without = lookup.invoke(StringsKt.removePrefix(target, "0"));
                if (without != null && without.startsWith("+")) {
                    out.add(without);
                }
            }
        }
        return CollectionsKt.toList(out);
    }

    /** Strip URI wrappers and keep "+" only while real digits follow. */
    public String clean(String raw) {
        String value = StringsKt.trim(raw != null ? raw : "").toString();
        value = StringsKt.removePrefix(value, "sip:");
        value = StringsKt.removePrefix(value, "tel:");
        // Cuts off the host part and any URI parameters. For example, "tel:+1-555;ext=2" becomes
        // "+1-555", and the digits step then gives "+1555".
        value = StringsKt.substringBefore(value, '@', value);
        value = StringsKt.substringBefore(value, ';', value);
        boolean international = value.startsWith("+");
        String digits = digits(value);
        // A "+" with no digits after it gives an empty string, not a lone "+".
        return international && digits.length() > 0 ? "+" + digits : digits;
    }

    /** Only the digits of the value; null counts as empty. */
    public String digits(String value) {
        if (value == null) {
            value = "";
        }
        StringBuilder builder = new StringBuilder();
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            if (Character.isDigit(ch)) {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /** Equal only when both normalize to digits — never matches on the empty normal form. */
    public boolean exactExtensionMatch(String a, String b) {
        String da = digits(a);
        return da.length() > 0 && da.equals(digits(b));
    }

    /**
     * Only digits are counted, so null, empty, or anything with fewer than 7 digits is short.
     */
    public boolean isShort(String value) {
        return digits(value).length() < MIN_EXTERNAL_DIGITS;
    }

    /** The label pair: the person's name where known, with the number and a meaningful SIP name
     *  as subtitle; otherwise the SIP name over the number, or the number alone. */
    public Pair<String, String> label(String disp, String name, String uri) {
        String shown = StringsKt.trim(disp != null ? disp : "").toString();
        String safeName = meaningfulSipName(shown, name);
        String safeUri = uri != null ? StringsKt.trim(uri).toString() : null;
        if (safeUri != null && safeUri.length() > 0) {
            // The SIP name goes into the subtitle only when it differs from the uri, ignoring
            // case.
            String line2 = (safeName != null && !safeName.equalsIgnoreCase(safeUri)) ? safeName : null;
            // Only non-null parts are joined, so the subtitle is the display name, the SIP name,
            // both joined by " · ", or empty.
            String subtitle = CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{shown.length() != 0 ? shown : null, line2}), " · ", "", "", -1, "...", null);
            return new Pair<>(safeUri, subtitle);
        } else if (safeName != null) {
            return new Pair<>(safeName, shown);
        } else {
            String title = shown.length() != 0 ? shown : "Unknown caller";
            return new Pair<>(title, "");
        }
    }

    /** A SIP display name worth showing: not empty, not the number as given, and not the same
     *  digits as the number unless it also carries letters. */
    public String meaningfulSipName(String disp, String sipName) {
        String name = sipName != null ? StringsKt.trim(sipName).toString() : null;
        if (name == null) name = "";
        String display = disp != null ? StringsKt.trim(disp).toString() : null;
        if (name.length() == 0 || name.equals(display)) return null;
        String digits = digits(name);
        // Example: the SIP name "Desk 101" with display "101" has the same digits but also
        // letters, so it is kept. "(101)" has no letters, so it is dropped.
        if (digits.length() > 0 && digits.equals(digits(disp))) {
            for (int i = 0; i < name.length(); i++) {
                if (Character.isLetter(name.charAt(i))) return name;
            }
            return null;
        }
        return name;
    }
}
