/*
 * Turns a log call into one message and hands it to every printer LogUtil.init added. The message is
 * formatted with String.format only when arguments are given, so text holding '%' can be logged as
 * is; a throwable's stack trace is appended. With no printer, nothing is logged.
 */
package com.jaltalin.linkus.service.log;

import android.util.Log;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class LogDispatcher {
    public final List<LogPrinter> printers = new CopyOnWriteArrayList<>();

    public void log(int priority, Throwable t, String message, Object... args) {
        String msg = message == null ? "" : message;
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }
        if (t != null) {
            msg = msg + " : " + LogHelper.stackTraceToString(t);
        }
        for (LogPrinter printer : printers) {
            printer.println(priority, null, msg);
        }
    }

    public void object(Object object) {
        log(Log.DEBUG, null, String.valueOf(object));
    }

    public void xml(String xml) {
        if (LogHelper.isEmpty(xml)) {
            log(Log.DEBUG, null, "Empty/Null xml content");
            return;
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
            log(Log.DEBUG, null, writer.toString());
        } catch (TransformerException e) {
            log(Log.ERROR, null, "Invalid xml");
        }
    }
}
