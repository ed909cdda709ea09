package com.torvofen;

//
final class DialogChoiceClickListener implements android.content.DialogInterface.OnClickListener
{
	// list
	final public int which;

	// data
	final BabyPhoneAlertDialog host;

	public DialogChoiceClickListener(BabyPhoneAlertDialog host, int which)
	{
		this.which = which;
		this.host = host;
	}

	@Override
	public final void onClick(android.content.DialogInterface v, int which)
	{
		switch (this.which)
		{
			// exit app button
			case 0:
			{
				// exit service remotely
				AppState.stopControllerService(true);
				try
				{
					host.h().finish();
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
					((BabyPhone) host.h()).openStorePage(host.h().getPackageName());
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
					BabyPhoneAlertDialog.showDialog((BabyPhone) host.h(), 1022, null, null);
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
					BabyPhoneAlertDialog.showDialog((BabyPhone) host.h(), 1031, null, null);
				}
				catch (Exception e)
				{
				}
			}
			break;
		}
	}
}
