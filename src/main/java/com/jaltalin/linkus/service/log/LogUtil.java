/*
 * Static front end for logging. init adds printers to the shared LogManager.logger dispatcher, and
 * every other method only forwards a level, an optional throwable, a message and arguments to that
 * dispatcher. The json, xml and object variants go through its dedicated formatting calls instead
 * of the plain level path.
 */
package com.jaltalin.linkus.service.log;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil {

    /**
     * When logToConsole is true, console output uses a PrettyLogger tagged YLS_JAVA without thread
     * lines, wrapped by a FormattingPrinter. The file printer is added either way, so
     * init(false, path) gives file logging only.
     */
    public static void init(boolean logToConsole, String logPath) {
        if (logToConsole) {

            PrettyLogger.Builder builder = new PrettyLogger.Builder();
            builder.tag = "YLS_JAVA";
            builder.showThreadInfo = false;
            if (builder.printer == null) {
                builder.printer = new DefaultLogSink();
            }
            PrettyLogger loggerPretty = new PrettyLogger(builder);
            FormattingPrinter formatPrettyLogger = new FormattingPrinter(loggerPretty);
            LogManager.logger.printers.add(formatPrettyLogger);

        }

        FileLogPrinter fileLogPrinter = new FileLogPrinter(logPath);
        LogManager.logger.printers.add(fileLogPrinter);


    }

    public static void v(String message, Object... args) {
        LogManager.logger.log(Log.VERBOSE, null, message, args);
    }

    public static void d(String message, Object... args) {
        LogManager.logger.log(Log.DEBUG, null, message, args);
    }

    public static void i(String message, Object... args) {
        LogManager.logger.log(Log.INFO, null, message, args);
    }

    public static void w(String message, Object... args) {
        LogManager.logger.log(Log.WARN, null, message, args);
    }

    /**
     * The only level method that forwards a throwable; the others pass null.
     */
    public static void e(Throwable t, String message, Object... args) {
        LogManager.logger.log(Log.ERROR, t, message, args);
    }

    public static void e(String message, Object... args) {
        LogManager.logger.log(Log.ERROR, null, message, args);
    }

    public static void wtf(String message, Object... args) {
        LogManager.logger.log(Log.ASSERT, null, message, args);
    }

    public static void d(Object object) {
        LogManager.logger.object(object);
    }

    /**
     * Trims the text and pretty-prints it with a two-space indent. A leading "{" parses as an
     * object and "[" as an array; anything else, or a parse failure, logs "Invalid Json" at ERROR.
     * For example, {"a":1} is printed as three lines: the opening brace, an indented "a": 1 and
     * the closing brace.
     */
    public static void json(String json) {
        LogDispatcher logger = LogManager.logger;
        if (LogHelper.isEmpty(json)) {
            logger.object("Empty/Null json content");
            return;
        }
        try {
            String trimmed = json.trim();
            String formatted;
            if (trimmed.startsWith("{")) {
                formatted = new JSONObject(trimmed).toString(2);
            } else {
                if (!trimmed.startsWith("[")) {
                    logger.log(Log.ERROR, null, "Invalid Json");
                    return;
                }
                formatted = new JSONArray(trimmed).toString(2);
            }
            logger.object(formatted);
        } catch (JSONException e) {
            logger.log(Log.ERROR, null, "Invalid Json");
        }
    }

    public static void xml(String xml) {
        LogManager.logger.xml(xml);
    }

    /**
     * Logs at ERROR with the throwable, passing s as the argument of the "%s Exception:" message.
     */
    public static void printStackTrace(Throwable e, String s) {
        e(e, "%s Exception:", s);
    }

}
