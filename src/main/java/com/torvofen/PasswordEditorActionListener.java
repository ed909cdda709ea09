/*
 * Treats any editor action on the password field as a press of the connect-by-password button, and
 * reports the event handled only when that button exists in the activity.
 */
package com.torvofen;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

final class PasswordEditorActionListener implements TextView.OnEditorActionListener
{
	final BabyPhone activity;

	PasswordEditorActionListener(BabyPhone activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
	{
		View btn = activity.findViewById(R.id.buttonStartConnectToSenderByEnteredPassword);
		if (btn != null)
		{
			btn.performClick();
			return true;
		}
		return false;
	}
}
