/*
 * Sets AppState.rateAppDontShowAgain and calls savePreferences at once, whichever dialog button
 * fired.
 */
package com.torvofen;

import android.content.DialogInterface;

final class RateAppNeverListener implements DialogInterface.OnClickListener 
{			
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// set pref back for forever
		AppState.rateAppDontShowAgain = true;
		AppState.savePreferences();
	}
}
