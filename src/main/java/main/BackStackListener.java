/*
 * Watches the fragment back stack; once it is empty, the activity's fullscreen flag and gallery
 * fragment are cleared, then its selection count and toolbar are redrawn.
 */
package main;

import androidx.fragment.app.FragmentManager;

import privero.app.MainActivity;

/** When the fullscreen fragment leaves the back stack, the activity returns to the grid state. */
public final class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    public final MainActivity activity;

    public BackStackListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackStackChanged() {
        // Non-empty stacks are ignored, so popping one of several entries changes nothing.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            activity.fullscreenOpen = false;
            activity.galleryFragment = null;
            activity.updateSelectionCount();
            activity.updateToolbar();
        }
    }
}
