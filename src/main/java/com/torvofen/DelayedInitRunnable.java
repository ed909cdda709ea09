package com.torvofen;

/*
	Waits briefly, then initializes the encryption keys.
*/

final class DelayedInitRunnable implements Runnable
{
	public DelayedInitRunnable()
	{
	}

	@Override
	public final void run()
	{
		try
		{
			// An interrupt only shortens the delay, and initialize() still runs.
			Thread.sleep(750);
		}
		catch (InterruptedException e)
		{
		}

		crypto.EncryptionKeys.initialize();
	}
}
