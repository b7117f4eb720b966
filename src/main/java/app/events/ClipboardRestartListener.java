/*
 * Copies the crash stack trace to the clipboard, then restarts the app in a new task and kills the
 * current process.
 */
package app.events;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import privero.app.ErrorActivity;

/**
 * ErrorActivity's "Clipboard & Restart": puts the stack trace on the clipboard and starts the app anew.
 */
public final class ClipboardRestartListener implements DialogInterface.OnClickListener {
    public final ErrorActivity activity;
    public final String stacktrace;
    public final int mode;

    public ClipboardRestartListener(ErrorActivity activity, String stacktrace, int mode) {
        this.activity = activity;
        this.stacktrace = stacktrace;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard clip is labelled stacktrace and holds the full trace as plain text.
        clipboard.setPrimaryClip(ClipData.newPlainText("stacktrace", stacktrace));
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // makeRestartActivityTask clears the task and starts the launcher component as its new
        // root.
        activity.startActivity(Intent.makeRestartActivityTask(launch.getComponent()));
        activity.finish();
        // The process is killed last, after the restart request is already with the system, so the
        // new start runs in a fresh process.
        Process.killProcess(Process.myPid());
    }
}
