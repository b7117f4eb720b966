/*
 * Dialog button handler whose stored code picks the action: it exits the app, cancels the dialog
 * or dismisses it.
 */
package app.events;

import android.content.DialogInterface;

import app.tasks.ExitThread;

public final class CancelButtonListener implements DialogInterface.OnClickListener
{
	/**
	 * This field, not the onClick argument of the same name, selects the case.
	 */
	public final int which;

	public CancelButtonListener(int which)
	{
		this.which = which;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The stored code chooses the behaviour; the clicked-button argument is ignored. cancel()
		// also fires the dialog's cancel listener, while dismiss() does not.
		switch(this.which)
		{
			case 0:
				// Code 0 leaves the dialog alone and starts the exit thread instead.
				new ExitThread().start();
				break;
			case 7:
				dialog.cancel();
				break;
			case 8:
				dialog.cancel();
				break;
			case 15:
				dialog.cancel();
				break;
			case 18:
				dialog.dismiss();
				break;
			case 23:
				dialog.dismiss();
				break;
			// Any other code does nothing here.
			default:
				break;
		}
	}

}
