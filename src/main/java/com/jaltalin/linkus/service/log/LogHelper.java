/*
 * Small helpers for the log classes: emptiness and content-equality checks on character sequences,
 * a throwing null check, and stack-trace rendering.
 */
package com.jaltalin.linkus.service.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public final class LogHelper {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Compares content: the same reference matches, and one null does not. Then lengths are
     * compared, then String.equals or a char-by-char loop, so a String and a StringBuilder both
     * holding "abc" are equal.
     */
    public static boolean isEqual(CharSequence c1, CharSequence c2) {
        if (c1 == c2) {
            return true;
        }
        if (c1 == null || c2 == null) {
            return false;
        }

        int length = c1.length();
        if (length != c2.length()) {
            return false;
        }
        if (c1 instanceof String && c2 instanceof String) {
            return c1.equals(c2);
        }
        for (int i = 0; i < length; i++) {
            if (c1.charAt(i) != c2.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws NullPointerException through getClass on null and otherwise returns its argument, so
     * a caller can check and assign in one step.
     */
    public static <T> T requireNonNull(T obj) {
        obj.getClass();
        return obj;
    }



    public static String stackTraceToString(Throwable tr) {

        // Network-unavailable errors are not worth a stack trace
        for (Throwable t = tr; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException) {
                return "";
            }
        }

        // Reached only when no throwable in the cause chain is an UnknownHostException. A null tr
        // skips the loop and throws here.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }



}
