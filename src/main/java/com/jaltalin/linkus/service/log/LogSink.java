/*
 * Where a finished log line goes: logcat, a handler thread writing a file, ...
 */
package com.jaltalin.linkus.service.log;

public interface LogSink {
    void println(int logLevel, String tag, String msg);
}
