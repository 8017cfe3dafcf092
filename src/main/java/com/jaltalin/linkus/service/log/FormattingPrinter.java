/*
 * The console printer of the dispatcher: hands every message to a PrettyLogger, which splits it
 * into lines for logcat.
 */
package com.jaltalin.linkus.service.log;

public class FormattingPrinter implements LogPrinter {
    public final LogPrinter logger;

    public FormattingPrinter(LogPrinter logger) {
        this.logger = LogHelper.requireNonNull(logger);
    }

    @Override
    public void println(int logLevel, String tag, String msg) {
        logger.println(logLevel, tag, msg);
    }
}
