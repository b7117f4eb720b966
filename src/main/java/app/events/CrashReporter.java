/*
 * Catches any uncaught exception, logs its trace, and starts ErrorActivity with the error, the
 * trace and the crash time as extras, then kills the process.
 */
package app.events;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import privero.app.utils.AppLog;

/**
 * The app's uncaught-exception handler: shows the crash in ErrorActivity (its own process) and ends this process.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * Must be set before any crash reaches this handler, because both the intent and startActivity
     * use it.
     */
    public Application app;

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringWriter trace = new StringWriter();
        // The trace is rendered once and used both in the log line and in the stacktrace extra.
        e.printStackTrace(new PrintWriter(trace));
        AppLog.logError("CrashReporter", "Uncaught exception in " + thread.getName() + " :: " + trace, null);
        Intent intent = new Intent().setClassName(app, "privero.app.ErrorActivity");
        // NEW_TASK is required to start an activity from an application context, and CLEAR_TASK
        // drops the crashed task's activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ERROR", e.toString());
        intent.putExtra("stacktrace", trace.toString());
        // The message extra holds the crash time, formatted as year-month-day
        // hours:minutes:seconds.
        intent.putExtra("message", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        app.startActivity(intent);
        // The process is ended right after the start request, so the crashed state goes no
        // further.
        Process.killProcess(Process.myPid());
    }
}
