/*
 * Drives ErrorActivity the way the crash handler starts it, with a stack trace extra and a message
 * extra, and checks each way out of its dialog. crashCount is static and counts launches across
 * the whole process, so setUp resets it and every test starts from zero before the three-dialog
 * limit. Some exits mark the process killed only after the click has returned, so waitKilled first
 * idles the main looper and then polls the shadow process.
 */
package privero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** The crash dialog: copy and restart, cancel, and no dialog from the fourth crash on. */
@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {
    @Before
    public void setUp() {
        ErrorActivity.crashCount = 0;
    }

    private ErrorActivity crash() {
        // The message extra is shown in square brackets at the end of the dialog text, as the
        // first test checks.
        Intent intent = new Intent().putExtra("stacktrace", "java.lang.IllegalStateException: boom").putExtra("message", "2026-01-02 03:04:05");
        return Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
    }

    private static void waitKilled() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Up to 100 tries of 20 ms give the kill about two seconds before the assertion below
        // fails.
        for (int i = 0; i < 100 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            Thread.sleep(20);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void clipboardAndRestartCopiesTheTraceAndRestarts() {
        ErrorActivity activity = crash();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("[2026-01-02 03:04:05]"));
        // The positive button copies the trace and restarts; idling lets the posted work run
        // before the clipboard and the started activity are read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("java.lang.IllegalStateException: boom", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The restart targets MainActivity, and the same path finishes this activity and kills the
        // process.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cancelEndsTheProcess() throws InterruptedException {
        crash();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitKilled();
    }

    @Test
    public void backClosesTheActivityAndEndsTheProcess() throws InterruptedException {
        ErrorActivity activity = crash();
        // cancel() is what a back press does to a cancelable dialog, so its cancel listener must
        // finish the activity as well as end the process.
        ShadowAlertDialog.getLatestDialog().cancel();
        waitKilled();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fromTheFourthCrashItClosesWithoutADialog() {
        crash();
        crash();
        crash();
        // The third dialog is kept: if the fourth launch showed a dialog, the latest one would no
        // longer be this one.
        Dialog third = ShadowAlertDialog.getLatestDialog();
        // With crashCount already at three, the fourth launch finishes at once without showing
        // anything.
        ErrorActivity fourth = crash();
        assertTrue(fourth.isFinishing());
        assertSame(third, ShadowAlertDialog.getLatestDialog());
    }
}
