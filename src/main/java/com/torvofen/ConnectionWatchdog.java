package com.torvofen;

/*
	Watches the control connection: posts a message when it becomes ready again,
	and while it is lost, periodically posts the time since the disconnect
 */

final class ConnectionWatchdog extends Thread
{
	final SessionController manager;
	volatile boolean running = true;

	boolean connectedOnce = false;	// were we connected at all after starting this thread?
	long disconnectedSince = -1; // reference time for the current disconnect, -1 while connected
	long lastAlertTime = 0; // time of last alert

	ConnectionWatchdog(SessionController manager)
	{
		this.manager = manager;
	}

	@Override
	public final void run()
	{
		while (running)
		{
			// If we do have a control connection
			if (manager.controlConnection != null && manager.controlConnection.peerReady)
			{
				// If we were disconnected, reset the watchdog
				if (disconnectedSince != -1 || connectedOnce == false)
				{
					disconnectedSince = -1;

					AppState.removeMessagesOfType(51);

					AppState.removeMessagesOfType(52);
					SessionController.postMessage(52, null, false);

					// Clear any system notifications
					AppState.cancelAlarmNotification();
				}

				connectedOnce = true;
			}
			else
			{
				// If we are just now getting disconnected
				if (disconnectedSince == -1)
				{
					// A loss before the first ready connection starts no timer.
					if (connectedOnce)
					{
						// Start counting 10 seconds from now
						disconnectedSince = System.currentTimeMillis() + 10000;
					}
				}
				// We are already disconnected, signal how long
				else
				{
					// Only alert 5 seconds past the reference time
					if (System.currentTimeMillis() - disconnectedSince > 5000)
					{
						// Do not alert more than once every 5 seconds
						if (System.currentTimeMillis() - lastAlertTime > 5000)
						{
							// Set the session to unpaused
							if (System.currentTimeMillis() - lastAlertTime > 10000)
								AppState.connectionAlarmMuted = false;

							AppState.removeMessagesOfType(51);
							// The flag is true once the elapsed time passes
							// brokenConnectionExtraTimeSeconds and the session is not paused.
							SessionController.postMessage(51, String.valueOf((System.currentTimeMillis() - disconnectedSince) / 1000), (System.currentTimeMillis() - disconnectedSince) > AppState.brokenConnectionExtraTimeSeconds * 1000 && !AppState.connectionAlarmMuted);

							lastAlertTime = System.currentTimeMillis();
						}
					}
				}
			}

			try
			{
				// One-second poll. running is only checked between sleeps.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
