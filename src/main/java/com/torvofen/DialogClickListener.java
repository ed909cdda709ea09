/*
 * Handles dialog button presses by action code. For codes 1 to 4 the target is a DialogHelper,
 * used to open the store page, exit, show the FAQ or view the version-mismatch page. For any other
 * code except 0, the target is a Vector that receives the chosen index. Each branch that reaches
 * the activity swallows exceptions, so a missing activity or browser leaves the press without
 * effect.
 */
package com.torvofen;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.Vector;

final class DialogClickListener implements DialogInterface.OnClickListener
{
	public final int action;
	final Object target;

	public DialogClickListener(int action, Object target)
	{
		this.action = action;
		this.target = target;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		switch (action)
		{
			// OPEN_MARKET_PAGE
			case 3:
			{
				try
				{
					BabyPhone bpm = (BabyPhone) ((DialogHelper) target).getActivity();
					// Every ".free" is stripped from the package name before the store page is
					// opened, e.g. "a.b.free" becomes "a.b".
					String packageName = bpm.getPackageName().replace(".free", "");
					bpm.openAppStore(packageName);
				}
				catch (Exception e2)
				{

				}
				break;
			}
			// EXIT
			case 2:
			{
				AppState.stopControllerService(true);

				try
				{
					((DialogHelper) target).getActivity().finish();
				}
				catch (Exception e3)
				{

				}
				break;
			}
			// SHOW_FAQ
			case 1:
			{
				try
				{
					BabyPhone bpm = (BabyPhone) ((DialogHelper) target).getActivity();
					bpm.openUrl("https://www.monitor-app.example/" + bpm.getString(R.string.CURRENT_LANGUAGE_CODE) + "/faq");
				}
				catch (Exception e)
				{

				}
				break;
			}
			case 0:
			{
				new ExitProgressTask(this).execute();
				break;
			}
			// ACTION_VIEW
			case 4:
			{
				AppState.cancelAlarmNotification();

				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.monitor-app.example/auto/version-mismatch"));
					((DialogHelper) target).startActivity(intent);
				}
				catch (Exception e)
				{

				}

				break;
			}

			// SINGLE_SELECTION
			default:
			{
				Vector selected = ((Vector) target);
				// Clearing before adding leaves the vector holding only the latest chosen index i.
				selected.clear();
				selected.add(i);
				break;
			}
		}
	}
}
