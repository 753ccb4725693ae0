/*
 * Records crashes. init stores the application context and installs the single instance as the
 * JVM-wide default uncaught exception handler, remembering whichever handler was there before. On
 * a crash, uncaughtException builds a text report (time, package, device model, Android release,
 * thread name and stack trace). It logs the report through log4j, writes it to the crash log path,
 * and only then passes the same thread and exception to the remembered handler.
 */
package com.obtazo.nmh.streamingapp.Utility;

import android.content.Context;
import android.os.Build;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Writes a crash report for any uncaught exception to NSPLoggerManager's crash log path, then
 * hands the exception on to the handler that was installed before.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
    private static Logger Log4j = Logger.getLogger(ErrorReporter.class);

    /**
     * Created eagerly, and the private constructor keeps it the only instance, so the identity
     * check in init can recognise it.
     */
    private static ErrorReporter s_inst = new ErrorReporter();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mPreviousHandler;

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return s_inst;
    }

    /**
     * Installs this reporter as the default handler; calling it again only updates the context.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check a second init would remember this reporter as its own previous
        // handler, and a crash would then call itself without end.
        if (current != this) {
            mPreviousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            String report = buildReport(thread, ex);
            Log4j.error(report);
            saveReport(report);
        } catch (Throwable t) {
            // The crash must still reach the previous handler.
        }

        // Chaining happens after the report is written, so the crash is recorded before the
        // previous handler runs.
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, ex);
        }
    }

    private String buildReport(Thread thread, Throwable ex) {
        StringWriter stackTrace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackTrace);
        ex.printStackTrace(printWriter);
        printWriter.flush();

        StringBuilder report = new StringBuilder();
        report.append("Time : ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date())).append('\n');
        if (mContext != null) {
            report.append("PackageName : ").append(mContext.getPackageName()).append('\n');
        }
        report.append("MODEL : ").append(Build.MODEL).append('\n');
        report.append("AndroidVersion : ").append(Build.VERSION.RELEASE).append('\n');
        report.append("Thread : ").append(thread != null ? thread.getName() : "").append('\n');
        report.append(stackTrace.toString());
        return report.toString();
    }

    private void saveReport(String report) {
        // Before init there is no context to resolve the crash log path, so the report only
        // reaches the log.
        if (mContext == null) {
            return;
        }
        String path = NSPLoggerManager.getCrashLogPath(mContext);
        FileWriter writer = null;
        try {
            // FileWriter opened without append replaces any earlier report at this path.
            writer = new FileWriter(path);
            writer.write(report);
        } catch (IOException e) {
            Log4j.error("crash report not saved: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
