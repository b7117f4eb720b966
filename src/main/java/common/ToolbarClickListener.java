/*
 * The kind argument is not stored, so every instance behaves the same.
 */
package common;

import android.view.View;

/** The SMS recipients screen's toolbar listener; it captures nothing and a tap on the toolbar does nothing. */
public final class ToolbarClickListener implements View.OnClickListener {
    public ToolbarClickListener(int kind) {
    }

    @Override
    public void onClick(View view) {
    }
}
