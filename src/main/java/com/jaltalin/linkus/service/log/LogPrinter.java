/*
 * Takes a log message at a level, lays it out and passes it on to its sink.
 */
package com.jaltalin.linkus.service.log;

public interface LogPrinter {
    void println(int logLevel, String tag, String msg);
}
