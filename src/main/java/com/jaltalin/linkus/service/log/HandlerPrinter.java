/*
 * Queues each line to a Handler, with the level as the message's what and the text as its obj; the
 * tag is dropped.
 */
package com.jaltalin.linkus.service.log;

import android.os.Handler;

public class HandlerPrinter implements LogSink {
    public final Handler handler;

    public HandlerPrinter(Handler handler) {
        this.handler = LogHelper.requireNonNull(handler);
    }

    @Override
    public void println(int logLevel, String tag, String msg) {
        msg.getClass();
        handler.sendMessage(handler.obtainMessage(logLevel, msg));
    }
}
