/*
 * Dispatches a dialog button press on the action code fixed at construction: 0 sets the volume, 1
 * resets the mic boost multiplier, 2 cancels the alarm notification, and any other code saves the
 * doze-dialog opt-out.
 */
package com.torvofen;

import android.content.DialogInterface;

/*
	Click handler for several alert dialogs; action selects the behavior.
*/

final class AlertClickListener implements DialogInterface.OnClickListener
{
	public final int action;

	public AlertClickListener(int action)
	{
		this.action = action;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i)
	{
		switch (action)
		{
			case 0:
			{
				try
				{
					// A failed volume change is swallowed so the dialog is still dismissed below.
					RingerController.setVolume(1.0, true, true);
				}
				catch (Exception e)
				{

				}
				dialogInterface.dismiss();
				break;
			}
			case 1:
			{
				AppState.audioMicBoostMultiplier = -1.0;

				// The reset value is persisted first, then any pending type-12 message is replaced
				// by a fresh one.
				AppState.savePreferences();

				AppState.removeMessagesOfType(12);
				SessionController.postMessage(12, null, false);
				break;
			}
			case 2:
			{
				AppState.cancelAlarmNotification();
				break;
			}
			default:
			{
				AppState.dozeDialogDoNotShowAgain = true;
				AppState.savePreferences();
				break;
			}
		}
	}
}
