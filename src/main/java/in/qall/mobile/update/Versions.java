/*
 * Compares dotted version strings that may carry a prerelease suffix after the first dash. compare
 * splits each string into numeric core segments and prerelease segments. It orders by the first
 * three core numbers, then ranks a version with no prerelease above one that has a prerelease, and
 * finally walks both prerelease lists segment by segment.
 */
package in.qall.mobile.update;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Version comparison with prereleases: stable {@code 1.2.0} > its
 * prerelease {@code 1.2.0-rc.2}. Same core: a non-empty prerelease is lower; two
 * prereleases compare segment by segment (numeric before alphabetic, longer wins all
 * other things equal).
 */
public final class Versions {

    public static final Versions INSTANCE = new Versions();

    private Versions() {}

    /** Numeric core segments (non-numeric = 0) and prerelease segments. */
    private Pair<List<Integer>, List<String>> split(String version) {
        // Only the first dash splits, so in "1.2.0-rc-1" the prerelease is "rc-1", which stays one
        // segment because prereleases split on dots only.
        int dash = version.indexOf('-');
        String core = (dash < 0) ? version : version.substring(0, dash);
        String pre = (dash < 0) ? "" : version.substring(dash + 1);
        Iterable<String> split = StringsKt.split(core, new char[] {'.'}, false, 0);
        List<Integer> segs = new ArrayList<Integer>(CollectionsKt.collectionSizeOrDefault(split, 10));
        Iterator<String> iterator = split.iterator();
        while (iterator.hasNext()) {
            String part = iterator.next();
            // A non-numeric core part becomes 0, so "1.x" compares like "1.0".
            Integer value = StringsKt.toIntOrNull(part);
            segs.add(value != null ? value : 0);
        }
        List<String> strings;
        if (pre.length() == 0) {
            strings = CollectionsKt.emptyList();
        } else {
            strings = StringsKt.split(pre, new char[] {'.'}, false, 0);
        }
        return new Pair<List<Integer>, List<String>>(segs, strings);
    }

    /** @return negative if a is older than b, 0 if equal, positive if newer. */
    public int compare(String a, String b) {
        Pair<List<Integer>, List<String>> pa = split(a);
        List<Integer> ca = pa.getFirst();
        List<String> preA = pa.getSecond();
        Pair<List<Integer>, List<String>> pb = split(b);
        List<Integer> cb = pb.getFirst();
        List<String> preB = pb.getSecond();

        for (int i = 0; i < 3; i++) {
            int va = (i < ca.size()) ? ca.get(i) : 0;
            int vb = (i < cb.size()) ? cb.get(i) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        // If at least one side is stable, the side with more prerelease segments loses: stable
        // against "rc.1" gives compare(2, 0), which is positive, and two stables give 0.
        if (preA.isEmpty() || preB.isEmpty()) {
            int sa = preA.size();
            int sb = preB.size();
            return Integer.compare(sb, sa);
        }
        int n = Math.max(preA.size(), preB.size());
        for (int i = 0; i < n; i++) {
            String sa = (i < preA.size()) ? preA.get(i) : null;
            // The list that runs out first is older, so "rc" against "rc.1" returns -1.
            if (sa == null) {
                return -1;
            }
            String sb = (i < preB.size()) ? preB.get(i) : null;
            if (sb == null) {
                return 1;
            }
            Integer na = StringsKt.toIntOrNull(sa);
            Integer nb = StringsKt.toIntOrNull(sb);
            int r;
            // Numeric segments sort below alphabetic ones, and two alphabetic segments compare
            // lexically: "rc.2" against "rc.10" reaches 2 against 10 and returns -1.
            if (na == null || nb == null) {
                if (na == null) {
                    if (nb == null) {
                        r = sa.compareTo(sb);
                    } else {
                        r = 1;
                    }
                } else {
                    r = -1;
                }
            } else {
                r = Integer.compare(na, nb);
            }
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }
}
