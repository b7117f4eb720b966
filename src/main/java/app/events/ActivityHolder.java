/*
 * Holds one fixed MainActivity reference so it can be passed along as a single object.
 */
package app.events;

import privero.app.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;
    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
