/*
 * Runs controller.reset on its own thread, so the wait for queued messages does not hold up the
 * caller.
 */
package com.torvofen;

/**
 * Ends a session on its own thread: sends the logout command to the other device, waits for it to
 * go out, closes the control link and does not rebuild it.
 */
final class SessionStopThread extends Thread
{
	final SessionController controller;

	/** Whether to wait the long time (2000 ms) for queued messages before closing. */
	final boolean waitLong;

	public SessionStopThread(SessionController controller, boolean waitLong)
	{
		this.controller = controller;
		this.waitLong = waitLong;
	}

	@Override
	public final void run()
	{
		// The last three arguments are always true, false and 0; only the wait length varies
		// between callers.
		controller.reset(waitLong, true, false, 0);
	}
}
