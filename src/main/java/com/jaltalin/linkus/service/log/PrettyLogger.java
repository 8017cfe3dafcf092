/*
 * Cuts a message into chunks of at most 4000 bytes, splits each chunk into lines and sends every
 * line to its LogSink. The tag is combined the same way FormattingLogger does it.
 */
package com.jaltalin.linkus.service.log;

public class PrettyLogger implements LogPrinter {

    public final LogSink printer;
    public final boolean showThreadInfo;

    public final String tag;

    private static final int ONE_LINE_MAX_LENGTH = 4000;

    public PrettyLogger(Builder builder) {
        LogHelper.requireNonNull(builder);
        showThreadInfo = builder.showThreadInfo;
        printer = builder.printer;

        tag = builder.tag;
    }

    @Override
    public void println(int logLevel, String tag, String msg) {
        msg.getClass();

        String newTag;
        if (!LogHelper.isEmpty(tag) && !(LogHelper.isEqual(this.tag, tag))) {
            newTag = this.tag + '-' + tag;
        } else {
            newTag = this.tag;
        }

        // Length is measured in bytes of the default charset, not characters. For example, a
        // 9000-byte message goes out as chunks of 4000, 4000 and 1000 bytes, each decoded back
        // into a string on its own. A chunk that would end inside a UTF-8 character (the default
        // charset on Android) ends before that character instead, which starts the next chunk.
        final byte[] msgByte = msg.getBytes();
        final int length = msgByte.length;
        if (length <= ONE_LINE_MAX_LENGTH) {
            printLog(logLevel, newTag, msg);
            return;
        }

        int countOfBytes;
        for (int i = 0; i < length; i += countOfBytes) {
            countOfBytes = Math.min(length - i, ONE_LINE_MAX_LENGTH);
            while (countOfBytes < length - i && (msgByte[i + countOfBytes] & 0xC0) == 0x80) {
                countOfBytes--;
            }
            final String sub = new String(msgByte, i, countOfBytes);
            printLog(logLevel, newTag, sub);
        }
    }

    /**
     * With showThreadInfo set, a line naming the current thread comes first. Each line of the
     * message is then sent as a separate call.
     */
    public final void printLog(int logLevel, String tag, String msg) {
        if (showThreadInfo) {
            Thread thread = Thread.currentThread();
            String threadInfo = "currentThread: " + thread.getName();
            printer.println(logLevel, tag, threadInfo);
        }
        String[] parts = msg.split(System.getProperty("line.separator"));
        for (String part : parts) {
            printer.println(logLevel, tag, part);
        }
    }

    /**
     * The builder has no printer by default, so a sink must be set before a PrettyLogger built
     * from it can print.
     */
    public static class Builder {
        public boolean showThreadInfo = true;
        public LogSink printer;
        public String tag = "PRETTY_LOGGER";

    }

}
