/*
 * The file printer of the dispatcher: every message becomes a timestamped line in
 * <logPath>/core.log, written by a FormattingLogger on its own thread (rotated to core.log.1).
 */
package com.jaltalin.linkus.service.log;

public class FileLogPrinter implements LogPrinter {
    public final LogPrinter logger;

    public FileLogPrinter(String logPath) {
        // The builder's tag is the directory of the log file.
        this.logger = FormattingLogger.newBuilder().setTag(logPath).build();
    }

    @Override
    public void println(int logLevel, String tag, String msg) {
        logger.println(logLevel, tag, msg);
    }
}
