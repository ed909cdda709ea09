/*
 * Dialog click handler that cancels the alarm notification, ignoring both the dialog and the
 * button index.
 */
package com.torvofen;

import android.content.DialogInterface;

/**
 * Any button of the dialog cancels the alarm notification, whichever button was pressed.
 */
final class CancelAlarmClickListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialogInterface, int i)
	{
		AppState.cancelAlarmNotification();
	}
}
