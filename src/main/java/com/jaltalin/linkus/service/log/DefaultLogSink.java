/*
 * Writes each line to logcat.
 */
package com.jaltalin.linkus.service.log;

import android.util.Log;

/**
 * Passes each line unchanged to android.util.Log.println with its level and tag.
 */
public class DefaultLogSink implements LogSink {
    @Override
    public void println(int logLevel, String tag, String msg) {
        Log.println(logLevel, tag, msg);
    }
}
