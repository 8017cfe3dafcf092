/*
 * Appends each queued log string to a file on the looper's thread and moves the file to a single
 * backup once it grows past the size limit. createLooper supplies a started background looper, and
 * HandlerPrinter posts the strings as message objects.
 */
package com.jaltalin.linkus.service.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogHandler extends Handler {

    public final String logDir;
    public final String logFileName;
    public final String backupFileName;
    public final int maxFileSize;

    public FileLogHandler(Looper looper, String logDir, String logFileName,
                          String backupFileName, int maxFileSize) {
        super(looper);
        this.logDir = logDir;
        this.logFileName = logFileName;
        this.backupFileName = backupFileName;
        this.maxFileSize = maxFileSize;
    }

    public static Looper createLooper() {
        HandlerThread thread = new HandlerThread("AndroidFileLogger");
        thread.start();
        return thread.getLooper();
    }

    @Override
    public void handleMessage(Message msg) {
        String content = (String) msg.obj;

        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File logFile = new File(logDir + logFileName);

        // The size check runs before the write, so the file can exceed maxFileSize by one message.
        // After the rename, a new File object points at the now-absent log path, so the write
        // starts a fresh file.
        if (logFile.length() > maxFileSize) {
            File backupFile = new File(logDir + backupFileName);
            logFile.renameTo(backupFile);
            logFile = new File(logDir + logFileName);
        }

        // append to file
        try (FileWriter fileWriter = new FileWriter(logFile, true)) {
            fileWriter.append(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
