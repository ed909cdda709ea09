package com.torvofen;

//
final class ViewLinkClickListener implements android.view.View.OnClickListener
{
	// data
	final BabyPhoneAlertDialog owner;
	final String url;

	ViewLinkClickListener(BabyPhoneAlertDialog owner, String url)
	{
		this.owner = owner;
		this.url = url;
	}

	@Override
	public final void onClick(android.view.View v)
	{
		BabyPhoneAlertDialog.sendLicenseByMail(owner, url);
	}
}
