/*
 * Handles a dialog button click by the action code fixed at construction: 0 stops the service and
 * finishes the activity, 1 opens the app store for this package, 2 shows dialog 1022 and any other
 * code shows dialog 1031. Each action goes through the activity held by the DialogHelper.
 */
package com.torvofen;

//
final class DialogChoiceClickListener implements android.content.DialogInterface.OnClickListener
{
	// list
	final public int action;

	// data
	final DialogHelper host;

	public DialogChoiceClickListener(DialogHelper host, int action)
	{
		this.action = action;
		this.host = host;
	}

	@Override
	public final void onClick(android.content.DialogInterface v, int which)
	{
		switch (this.action)
		{
			// exit app button
			case 0:
			{
				// exit service remotely
				AppState.stopControllerService(true);
				// The service is stopped before the activity finishes. Exceptions here and in
				// every branch below are swallowed, so a missing activity, or one that is not a
				// BabyPhone, just makes the click do nothing more.
				try
				{
					host.getActivity().finish();
				}
				catch (Exception e)
				{
				}
			}
			break;

			// market button
			case 1:
			{
				try
				{
					((BabyPhone) host.getActivity()).openAppStore(host.getActivity().getPackageName());
				}
				catch (Exception e)
				{
				}
			}
			break;

			case 2:
			{
				try
				{
					DialogHelper.show((BabyPhone) host.getActivity(), 1022, null, null);
				}
				catch (Exception e)
				{
				}
			}
			break;

			default:
			{
				try
				{
					DialogHelper.show((BabyPhone) host.getActivity(), 1031, null, null);
				}
				catch (Exception e)
				{
				}
			}
			break;
		}
	}
}
