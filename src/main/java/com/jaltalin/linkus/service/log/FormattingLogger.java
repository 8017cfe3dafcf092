/*
 * Formats each log line as a timestamp, a tag and the message, flattens multi-line messages onto
 * one line and hands the result to a LogSink. Builder.build fills in defaults. When no sink is
 * set, it creates a HandlerPrinter over a FileLogHandler running on its own background looper, so
 * lines reach a rotating file off the calling thread.
 */
package com.jaltalin.linkus.service.log;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormattingLogger implements LogPrinter {

    public final LogSink printer;
    public final Date date;
    public final SimpleDateFormat formatter;
    public final String tag;

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * The instance tag is fixed to LINKUS_LOGGER. The builder's tag is used only by build, as the
     * directory argument of the FileLogHandler.
     */
    public FormattingLogger(Builder builder) {
        LogHelper.requireNonNull(builder);
        date = builder.date;
        formatter = builder.formatter;
        printer = builder.printer;
        tag = "LINKUS_LOGGER";
    }

    @Override
    public synchronized void println(int logLevel, String tag, String msg) {
        // Throws NullPointerException for a null message before any formatting.
        msg.getClass();

        String newTag;
        // A call tag that is non-empty and differs from the instance tag is appended, so "Call"
        // gives "LINKUS_LOGGER-Call". Otherwise the instance tag is used alone.
        if (!LogHelper.isEmpty(tag) && !(LogHelper.isEqual(this.tag, tag))) {
            newTag = this.tag + '-' + tag;
        } else {
            newTag = this.tag;
        }
        // The same Date and SimpleDateFormat fields are reused on every call rather than allocated
        // per line, so println is synchronized.
        date.setTime(System.currentTimeMillis());
        StringBuilder builder = new StringBuilder()
                .append(formatter.format(date))
                .append(" ")
                .append(newTag);
        // Multi-line messages are flattened: each line separator becomes " \n "
        String lineSeparator = LINE_SEPARATOR;
        if (msg.contains(lineSeparator) && !TextUtils.isEmpty(lineSeparator)) {
            int srcLength = msg.length();
            int separatorLength = lineSeparator.length();
            int destLength;
            // The output length is precomputed: each separator becomes the three-character " \n ",
            // so the length changes by 3 minus the separator length per occurrence. For a, b and c
            // on three lines with a one-character separator, 5 - (1 - 3) × 2 = 9, the length of "a
            // \n b \n c".
            if (separatorLength == 3) {
                destLength = srcLength;
            } else {
                int beginIndex = 0;
                int segmentCount = 0;
                int newIndex;
                while ((newIndex = msg.indexOf(lineSeparator, beginIndex)) != -1) {
                    segmentCount++;
                    beginIndex = newIndex + separatorLength;
                }

                if (segmentCount == 0) {
                    msg = builder.append(" ").append(msg).append(LINE_SEPARATOR).toString();
                    printer.println(logLevel, newTag, msg);
                    return;
                }

                destLength = srcLength - (separatorLength - 3) * segmentCount;
            }

            int startIndex = 0;
            int index = msg.indexOf(lineSeparator, 0);
            if (index != -1) {
                StringBuffer strBuf = new StringBuffer(destLength);
                while (index != -1) {
                    strBuf.append(msg.substring(startIndex, index));
                    strBuf.append(" \n ");

                    startIndex = index + separatorLength;
                    index = msg.indexOf(lineSeparator, startIndex);
                }
                strBuf.append(msg.substring(startIndex, srcLength));
                msg = strBuf.toString();
            }
        }

        // The final line is the timestamp, tag and message separated by spaces, ending with one
        // line separator.
        msg = builder.append(" ").append(msg).append(LINE_SEPARATOR).toString();
        printer.println(logLevel, newTag, msg);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        public Date date;
        public SimpleDateFormat formatter;
        public String tag;

        public String logFileName;
        public String backupFileName;
        public int maxFileSize;

        public LogSink printer;

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Defaults are a millisecond timestamp with zone offset in the UK locale, the files
         * /core.log and /core.log.1, and a 10485760-byte (10 MiB) limit. The leading slashes
         * matter because FileLogHandler joins the file names to the directory by plain string
         * concatenation.
         */
        public FormattingLogger build() {
            if (date == null) {
                date = new Date();
            }
            if (formatter == null) {
                formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.UK);

            }
            if (TextUtils.isEmpty(tag)) {
                tag = "";
            }
            if (TextUtils.isEmpty(logFileName)) {
                logFileName = "/core.log";
            }
            if (TextUtils.isEmpty(backupFileName)) {
                backupFileName = "/core.log.1";
            }

            if (maxFileSize == 0) {
                maxFileSize = 1024 * 1024 * 10;
            }

            if (printer == null) {
                // Each build without a printer starts its own HandlerThread.
                FileLogHandler handler = new FileLogHandler(
                        FileLogHandler.createLooper(), tag, logFileName, backupFileName, maxFileSize);
                printer = new HandlerPrinter(handler);
            }
            return new FormattingLogger(this);
        }
    }
}
