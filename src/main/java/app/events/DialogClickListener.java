/*
 * Click handler whose target and extra are cast according to mode. Mode 0 uses target as the main
 * activity and opens a dialog whose text field starts with a stored string preference. The
 * dialog's OK button is then rewired to ActivationClickListener2 along with the field, the
 * TextView in extra and the dialog. Any other mode flips a preference category in the fragment of
 * a RecyclerChildAttachListener, then navigates.
 */
package app.events;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;

import app.prefs.AppStorage;
import privero.app.MainActivity;

public final class DialogClickListener implements View.OnClickListener 
{
	public final int mode;
	public final Object target;
	public final Object extra;

	public DialogClickListener(Object target, Object extra, int mode) {

		this.mode = mode;
		this.target = target;
		this.extra = extra;

	}

	@Override
	public final void onClick(View view) {

		switch (this.mode) {

			case 0:

				{
					final EditText editText = new EditText((MainActivity) this.target);
					editText.setText(AppStorage.getStringPref(2131755300));

					final AlertDialog alertDialog =
					new AlertDialog.Builder((MainActivity) this.target).setTitle("PixId")
					.setMessage("Please change your PixId").setView(editText).setPositiveButton("OK", new DialogActionListener(2)).
					setNegativeButton("Cancel", new DialogActionListener(3)).create();
					
					// The dialog must be shown before getButton(-1), the positive button, returns
					// a view. Replacing its click listener this way stops OK from closing the
					// dialog on its own.
					alertDialog.show();
					alertDialog.getButton(-1).setOnClickListener
					((new ActivationClickListener2(editText, (TextView) this.extra, alertDialog)));
					break;
				}

			default:
				{

					final PreferenceCategory preferenceCategory = (PreferenceCategory) this.extra;
					// The new state passed is the opposite of whether the category has an enabled
					// preference, so a second click flips it back.
					if (((RecyclerChildAttachListener) target).fragment.hasEnabledPreference(preferenceCategory)) {
						((RecyclerChildAttachListener) target).fragment.updateCategoryState(preferenceCategory, false);
					} else {
						((RecyclerChildAttachListener) target).fragment.updateCategoryState(preferenceCategory, true);
					}
					((RecyclerChildAttachListener) target).fragment.handleNavigation(2, null);
				}

		}

	}

}
