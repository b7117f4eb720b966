/*
 * Runs small follow-up steps on the UI thread, choosing by mode how to cast the untyped owner.
 * Mode 0 needs a SettingsFragment, mode 1 a SettingsHandler, and every other mode a
 * FragmentActivity, so a mismatched owner fails with a ClassCastException.
 */
package app.events;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

/** UI-thread follow-ups: mode 0 restores the settings list's scroll position, 1 reports no files on the server, 2 no files selected. */
public final class DeferredTask implements Runnable {
    public final int mode;
    public final Object owner;

    public DeferredTask(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                SettingsFragment fragment = (SettingsFragment) owner;
                // The list is gone once the fragment's view is destroyed, so a late run does
                // nothing then.
                if (fragment.getListView() != null) {
                    fragment.getListView().scrollToPosition(fragment.scrollPosition);
                }
                break;
            }
            case 1: {
                // The toast uses the handler's fragment's context, which is null if that fragment
                // is no longer attached.
                Context context = ((SettingsHandler) owner).settingsFragment.getContext();
                Toast.makeText(context, "No settings files on the server", Toast.LENGTH_LONG).show();
                break;
            }
            default:
                // Every mode other than 0 and 1 lands here.
                Toast.makeText((FragmentActivity) owner, "No files selected", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
