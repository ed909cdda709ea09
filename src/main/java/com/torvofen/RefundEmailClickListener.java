/*
 * Handles a tap on a list of product ids by opening an e-mail chooser with a prefilled refund
 * request. Ids equal to "non_refundable" (ignoring case) do nothing. On a television the listener
 * posts an error alert as message 38 instead of opening the chooser.
 */
package com.torvofen;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

final class RefundEmailClickListener implements AdapterView.OnItemClickListener {

	final DialogHelper host;
	final String listId;
	final ArrayList items;

	RefundEmailClickListener(DialogHelper host,
			ArrayList items, String listId) {
		this.host = host;
		this.items = items;
		this.listId = listId;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// position indexes items directly, so items must hold Strings in the same order as the
		// adapter's rows.
		String pid = (String) items.get(position);
		if (!pid.equalsIgnoreCase("non_refundable")) {
			if (AppState.isTelevision()) {
				SessionController.postMessage(38, new String[] {
						host.getString(R.string.ALERTDIALOG_Title_Error),
						host.getString(R.string.ALERT_OPEN_MAIL_Failed) }, false);
				return;
			}

			// The SENDTO selector limits the chooser to e-mail apps
			Intent email = new Intent("android.intent.action.SENDTO");
			email.setData(Uri.parse("mailto:"));
			Intent intent = new Intent("android.intent.action.SEND");

			intent.putExtra("android.intent.extra.EMAIL",
					(new String[] { "refunds@support.example" }));
			intent.putExtra("android.intent.extra.SUBJECT",
					host.getString(R.string.LMO_RISK_FREE_TEST_MAIL_REQUEST_REFUND_Subject));
			// The body joins the refund note, a message formatted with the app name, then pid,
			// listId, AppState.deviceUID, the installed version label with versionDisplay, and the
			// language code.
			intent.putExtra(
					"android.intent.extra.TEXT",
					"" + host.getString(R.string.LMO_RISK_FREE_TEST_REFUND_NOTE_TIME_AND_ONLY_ONCE)
							+ "\n\n"
							+ host.getString(
									R.string.LMO_RISK_FREE_TEST_MAIL_REQUEST_REFUND_Message,
									host.getString(R.string.app_name)) + "\n" + "pid: "
							+ pid + "\n" + "lid: " + listId + "\n" + "did: "
							+ AppState.deviceUID + "\n" + "\n"
							+ host.getString(R.string.INSTALLED_VERSION) + " "
							+ AppState.versionDisplay + " "
							+ host.getString(R.string.CURRENT_LANGUAGE_CODE));

			intent.setSelector(email);
			host.startActivity(Intent.createChooser((intent)
					, (null)));
		}
	}
}
