/*
 * Forwards a dialog button click to DialogHelper.sendLicenseByMail with the helper and URL
 * captured at construction, whichever button fired.
 */
package com.torvofen;

//
final class DialogLinkClickListener implements android.content.DialogInterface.OnClickListener
{
	// data
	final DialogHelper owner;
	final String url;

	DialogLinkClickListener(DialogHelper owner, String url)
	{
		this.owner = owner;
		this.url = url;
	}

	@Override
	public final void onClick(android.content.DialogInterface v, int which)
	{
		DialogHelper.sendLicenseByMail(owner, url);
	}
}
