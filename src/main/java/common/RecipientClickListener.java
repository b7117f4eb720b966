/*
 * Toggling the row's checkbox fires the checked listener set in RecipientAdapter, which stores the
 * new state in the Recipient.
 */
package common;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import privero.app.R;

/** A tap on a recipient row selects or deselects the number. */
public final class RecipientClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((CheckBox) view.findViewById(R.id.selected)).toggle();
    }
}
