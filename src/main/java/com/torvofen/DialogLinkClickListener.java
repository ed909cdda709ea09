package com.torvofen;

//
final class DialogLinkClickListener implements android.content.DialogInterface.OnClickListener
{
	// data
	final BabyPhoneAlertDialog owner;
	final String url;

	DialogLinkClickListener(BabyPhoneAlertDialog owner, String url)
	{
		this.owner = owner;
		this.url = url;
	}

	@Override
	public final void onClick(android.content.DialogInterface v, int which)
	{
		BabyPhoneAlertDialog.sendLicenseByMail(owner, url);
	}
}
