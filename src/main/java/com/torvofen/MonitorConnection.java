/*
 * Specializes the socket connection for the control channel, turning ready bytes, text messages
 * and reconnects into owner actions. Messages are kept on the owner, media is stopped around each
 * reconnect, and follow-up commands are queued afterwards. On the sender side, the tick hook also
 * sends command 14 at most once a minute. Every owner access is null-checked because close()
 * clears owner.
 */
package com.torvofen;

import java.io.UnsupportedEncodingException;

public final class MonitorConnection extends SocketConnectionThread
{
	long lastProbeTime;

	public MonitorConnection(boolean replaceQueued, SessionController owner, int mode, String deviceId, String statusKey)
	{
		super(replaceQueued, owner, mode, deviceId, statusKey);
	}

	@Override
	public final void onByteReceived(byte controlByte)
	{
		// The base class runs first, so peerReady and ackRequested are already updated when the
		// checks below run.
		super.onByteReceived(controlByte);

		// The peer reported ready while this side is the sender
		if (controlByte == 2)
		{
			if (AppState.isSender)
			{
				AppState.removeMessagesOfType(55);
				SessionController.postMessage(55, null, false);
				SessionController.postMessage(64, null, false);
			}
		}

		// Same, while the app is in the background
		if (controlByte == 2 && AppState.isSender && AppState.isAppInBackground)
		{
			if (owner != null)
			{
				owner.clearPendingCommand(15);
				owner.clearPendingCommand(16);
				owner.sendControlCommand(15, false);
			}
		}
	}

	@Override
	public final void onMessageReceived(byte[] messageBytes)
	{
		try
		{
			if (messageBytes != null && owner != null)
			{
				// Null payloads or a closed connection are ignored; messages keep their arrival
				// order on the owner.
				String message = new String(messageBytes, "UTF-8");

				owner.messages.add(message);
				owner.canRetry = true;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	final synchronized void connectLoop()
	{
		// Captured before anything is stopped or reconnected, so video restarts only if this
		// receiver had a sender link beforehand.
		boolean hadVideoLink = owner != null && !AppState.isSender && owner.senderLink != null;

		// Stop transmitting video
		if (owner != null)
			owner.stopVideo(false);

		// Stop transmitting audio
		if (owner != null)
			owner.stopAudio(false);

		super.connectLoop();

		if (hadVideoLink)
		{
			// Restart transmitting video
			if (owner != null)
				owner.startVideo(null);
		}

		// After reconnecting, a sender sets the owner to mode 4. A receiver queues command 11,
		// resets the torch state, then queues commands 21 to 24.
		if (AppState.isSender)
		{
			if (owner != null)
				owner.setMode(4);
		}

		// Receiver side: queue the follow-up commands after reconnecting
		if (!AppState.isSender)
		{
			if (owner != null)
				owner.sendControlCommand(11, false);
		}

		if (!AppState.isSender)
		{
			AppState.setTorchState(-1);

			if (owner != null)
				owner.sendControlCommand(21, false);
		}

		if (!AppState.isSender)
		{
			if (owner != null)
				owner.sendControlCommand(22, false);
		}

		if (!AppState.isSender)
		{
			if (owner != null)
				owner.sendControlCommand(23, false);
		}

		if (!AppState.isSender)
		{
			if (owner != null)
				owner.sendControlCommand(24, false);
		}
	}

	@Override
	final void queueRegistration()
	{
		super.queueRegistration();

		// With no target device the base class queues nothing, so the session token is queued
		// instead. It goes at the front and replaces any queued command with the same prefix.
		if (deviceId == null)
			if (owner != null)
				if (owner.sessionToken != null)
					queueCommand(owner.sessionToken, true, true, true);
	}

	@Override
	final void onTick()
	{
		try
		{
			if (owner != null)
			{
				if (AppState.isSender)
				{
					// At most once a minute
					if (System.currentTimeMillis() - lastProbeTime > 60000)
					{
						if (owner != null)
						{
							owner.clearPendingCommand(14);
							owner.sendControlCommand(14, false);
						}

						lastProbeTime = System.currentTimeMillis();
					}
				}
			}
		}
		catch (NullPointerException e)
		{
		}
	}
}
