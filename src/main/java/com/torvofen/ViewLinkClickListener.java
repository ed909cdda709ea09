/*
 * Forwards a view click to DialogHelper.sendLicenseByMail with the helper and URL captured at
 * construction.
 */
package com.torvofen;

//
final class ViewLinkClickListener implements android.view.View.OnClickListener
{
	// data
	final DialogHelper owner;
	final String url;

	ViewLinkClickListener(DialogHelper owner, String url)
	{
		this.owner = owner;
		this.url = url;
	}

	@Override
	public final void onClick(android.view.View v)
	{
		DialogHelper.sendLicenseByMail(owner, url);
	}
}
