/*
 * Keeps one socket from AppState's SSL socket factory open to a server host and pumps two outbound
 * queues through it: text commands and binary packets. run() loops while the owner runs, or always
 * when detached, reconnecting through connectLoop. Each pass sends keep-alive and ack bytes, then
 * at most one command and one packet. Incoming bytes, blocks, progress and stream closure arrive
 * through the MessageListener callbacks and set the activity time, peer readiness and ack flags
 * that the send loop reads. Subclasses hook in through onTick, queueRegistration and connectLoop,
 * and close() stops the loop and drops the owner.
 */
package com.torvofen;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Vector;

// Parent of MonitorConnection and VideoTransmitter
abstract class SocketConnectionThread extends Thread implements MessageListener
{
	/**
	 * Set by onProgress; run() forces a reconnect once the clock runs more than readTimeoutMs past
	 * it.
	 */
	long lastActivityTime;
	Socket socket;	int port;
	MessageReaderThread reader;
	InputStream inputStream;
	TrackedOutputStream writer;
	Vector packetQueue;

	/**
	 * connectLoop waits this long between rounds, and each socket.connect gets three times it,
	 * 6000 ms at the default.
	 */
	int connectTimeoutMs = 2000;
	/**
	 * Byte 1 is sent as keep-alive once nothing has been written for longer than this.
	 */
	long keepAliveMs = 1500;
	long readTimeoutMs = 8000;
	SessionController owner;
	int mode;
	String deviceId;
	String statusKey;
	boolean replaceQueued;
	Vector commandQueue;
	byte[] lengthBytes;
	ByteBuffer lengthBuffer;
	/**
	 * Only close() clears it, and every loop checks it, so once false no further reconnect
	 * happens.
	 */
	boolean running = true;
	long lastReadyRequestTime = 0;
	long lastStatusTime = 0;
	/**
	 * Set when byte 2 arrives and reset at the start of each connectLoop; data packets wait for
	 * it, commands do not.
	 */
	boolean peerReady;
	crypto.EncryptionKeys encoder = null;
	/**
	 * Set by an incoming byte 3; run() answers with byte 2 and clears it.
	 */
	boolean ackRequested;
	/**
	 * hostIndex holds the host number the current socket reached and is passed with each received
	 * text block; detached lets run() keep going without an owner.
	 */
	int hostIndex = 0;	boolean detached = false;
	SocketConnectionThread(boolean replaceQueued, SessionController owner, int mode, String deviceId, String statusKey)
	{
		this.replaceQueued = replaceQueued;
		this.owner = owner;
		this.mode = mode;
		this.deviceId = deviceId;
		this.statusKey = statusKey;
		this.port = 443;

		initQueue();
		commandQueue = new Vector();
		lengthBytes = new byte[4];
		lengthBuffer = ByteBuffer.allocate(4);

		this.detached = owner != null ? false : true;
	}

	@Override
	public void onByteReceived(byte controlByte)
	{
		switch (controlByte)
		{
			case 2:
			{
				peerReady = true;
				break;
			}

			case 3:
			{
				ackRequested = true;
				break;
			}
		}
	}

	@Override
	public void onProgress()
	{
		lastActivityTime = System.currentTimeMillis();
	}

	@Override
	public void onBlockReceived(byte[] utf8bytes)
	{
		try
		{
			if (utf8bytes != null)
			{
				if (owner != null)
				{
					// Decoded as UTF-8; dropped once close() has cleared owner.
					owner.handleServerMessage(this, hostIndex, new String(utf8bytes, "UTF-8"));
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onStreamClosed()
	{
		// A closed stream reconnects at once unless close() already ran; connectLoop is
		// synchronized, so this call and one from run() never overlap.
		if (running)
			connectLoop();
	}

	void close()
	{
		// Repeated calls return early, so the queues are cleared and the status published only
		// once.
		if (!running)
			return;

		running = false;
		closeStreams();

		if (packetQueue != null)
		{
			packetQueue.removeAllElements();
			packetQueue = null;
		}

		if (commandQueue != null)
		{
			commandQueue.removeAllElements();
			commandQueue = null;
		}

		// Published while running is false, so the status is 0, before owner is dropped.
		updateStatus();
		owner = null;
	}

	synchronized void connectLoop()
	{
		// Readiness and pending acks belong to the old socket, so both are reset before
		// reconnecting.
		peerReady = false;
		ackRequested = false;

		while (running)
		{
			updateStatus();

			if (running)
			{
				if (isDisconnected())
				{
					closeStreams();
					try
					{
						// Without a socket factory no attempt is made; message 53 is reposted and
						// the loop waits connectTimeoutMs before the next pass.
						if (AppState.sslSocketFactory == null)
						{
							AppState.removeMessagesOfType(53);
							SessionController.postMessage(53, null, false);
						}
						else
						{
							Vector hostIndexes = new Vector();

							// Mode 0 tries hosts 1, 2 and 3 in random order; any other mode tries
							// its own host three times, e.g. mode 2 gives 2, 2, 2.
							if (mode == 0)
							{
								for (int i = 1; i <= 3; i++)
								{
									hostIndexes.add(i);
								}
							}
							else
							{
								hostIndexes.add(mode);
								hostIndexes.add(mode);
								hostIndexes.add(mode);
							}

							Collections.shuffle(hostIndexes);

							for (int idx = 0; idx < hostIndexes.size(); idx++)
							{
								socket = AppState.sslSocketFactory.createSocket();

								int value = (int) hostIndexes.get(idx);
								String host = AppState.buildServerHost(value);

								try
								{
									socket.connect(new InetSocketAddress(host, port), connectTimeoutMs * 3);

									// The first host that connects ends the round, and hostIndex
									// keeps its number.
									hostIndex = value;
									break;
								}
								catch (IOException e)
								{
									socket = null;

									// In a fixed mode, the third failed attempt makes the owner
									// stop the matching media stream; a control connection instead
									// restarts the session and closes itself.
									if (mode != 0)
									{
										if (idx == hostIndexes.size() - 1)
										{
											if (this instanceof VideoTransmitter)
											{
												if (owner != null)
													owner.stopVideo(true);
											}
											else if (this instanceof EncodedAudioStream)
											{
												if (owner != null)
													owner.stopAudio(true);
											}
											else if (this instanceof MonitorConnection)
											{
												if (owner != null)
												{
													owner.restartSession(0);
													close();
												}
											}
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					try
					{
						// Streams and a new reader are only built on a connected socket;
						// registration is queued at the front, so it is the first command on the
						// new link.
						if (socket != null && socket.isConnected())
						{
							inputStream = socket.getInputStream();
							writer = new TrackedOutputStream(socket.getOutputStream());
							reader = new MessageReaderThread(inputStream, this);

							queueRegistration();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					catch (NullPointerException e)
					{
						// A null during setup closes the half-built socket, so the next pass
						// starts from nothing.
						e.printStackTrace();

						try
						{
							if (socket != null)
								socket.close();
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
						}

						socket = null;
					}
				}
			}

			/*
				If we are disconnected again, wait a bit for the connection to
				be re-established
			*/

			if (isDisconnected())
			{
				try
				{
					// Still down: wait and retry until close() clears running.
					Thread.sleep(connectTimeoutMs);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				continue;
			}

			// Success counts as activity, so the read timeout measures from the new connection.
			onProgress();

			break;
		}

		if (!running)
			closeStreams();

		updateStatus();
	}

	void queueRegistration()
	{
		// When connecting with a target device ID, send it once the socket is connected
		if (deviceId != null && !peerReady)
		{
			// Registration reads 3_, this device's id, _ and the target id; it replaces any queued
			// command starting with 3_.
			queueCommand("3_" + AppState.deviceUID + "_" + deviceId, true, true, true);
		}
	}

	final void closeStreams()
	{
		if (reader != null)
		{
			// Stopping and dropping the reader first makes isDisconnected report true before the
			// socket itself is closed.
			reader.running = false;
			reader = null;
		}

		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			inputStream = null;
		}

		if (writer != null)
		{
			try
			{
				writer.closeStream();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			writer = null;
		}

		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			socket = null;
		}
	}

	final boolean isDisconnected()
	{
		try
		{
			// A missing piece, a closed, half-shut or unconnected socket, or a stopped reader
			// counts as disconnected. A field cleared by another thread between checks lands in
			// the catch, which also yields true.
			return (socket == null || writer == null || inputStream == null || reader == null
					|| socket.isClosed() || socket.isInputShutdown() || socket.isOutputShutdown() || !socket.isConnected() || !reader.running);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}

		return true;
	}

	void enqueueData(byte[] b)
	{
		// Ignored after close(). With replaceQueued only the newest packet is kept, e.g. enqueuing
		// A then B leaves just B.
		if (packetQueue != null)
		{
			synchronized (packetQueue)
			{
				if (replaceQueued)
					packetQueue.removeAllElements();

				packetQueue.add(b);
			}
		}
	}

	byte[] peekData()
	{
		// Throws on an empty queue; run() calls it only after pendingCount() is positive.
		return (byte[]) packetQueue.firstElement();
	}

	void initQueue()
	{
		packetQueue = new Vector();
	}

	void removeData(byte[] b)
	{
		// Vector.removeElement uses equals, which for byte arrays is identity, so only the exact
		// array that was peeked is removed.
		packetQueue.removeElement(b);
	}

	int pendingCount()
	{
		return packetQueue != null ? packetQueue.size() : 0;
	}

	void onTick()
	{
	}

	/*
		Queue a command to be sent through the socket, at the front or at the end.
		If requested, first remove queued duplicates: commands with the same prefix
		up to the first '_', or exactly equal commands
	*/
	final void queueCommand(String command, boolean atFront, boolean removeDuplicates, boolean matchPrefix)
	{
		if (commandQueue != null)
		{
			if (removeDuplicates == true)
			{
				synchronized (commandQueue)
				{
					// Iterating a clone lets matches be removed from the live queue without
					// breaking the loop. With matchPrefix, "3_a_b" removes every queued command
					// beginning "3_".
					Vector clonedQueue = (Vector) commandQueue.clone();

					for (Object value : clonedQueue)
					{
						if ((matchPrefix == true && value.toString().startsWith(command.split("_")[0] + "_"))
								|| (matchPrefix == false && value.toString().equals(command)))
						{
							commandQueue.removeElement(value);
						}
					}
				}
			}

			if (atFront)
			{
				commandQueue.add(0, command);
			}
			else
			{
				commandQueue.add(command);
			}
		}
	}

	/*
		Publish the state of this connection under statusKey:
		0 stopped, 1 disconnected, 2 connected, 3 peer ready
	*/
	final void updateStatus()
	{
		if (statusKey != null)
		{
			int status = 0;

			if (!running)
				status = 0;
			else if (isDisconnected())
				status = 1;
			else if (!peerReady)
				status = 2;
			else if (peerReady)
				status = 3;

			// StatusUpdateThread polls linkStatus under the same key to redraw its view.
			AppState.linkStatus.put(statusKey, status);
		}
	}

	@Override
	public void run()
	{
		// Set once the writer has been idle past keepAliveMs, and cleared after byte 1 is written.
		boolean sendKeepAlive = false;

		onProgress();

		while (running)
		{
			// Once an attached connection's owner stops running, the loop ends and close() runs.
			if (detached || (owner != null && owner.running))
			{
				if (isDisconnected())
					connectLoop();

				if (!running)
					break;

				onTick();

				// No inbound activity for over readTimeoutMs, 8000 ms by default, forces a fresh
				// connection even if the socket still looks open.
				if (System.currentTimeMillis() - lastActivityTime > readTimeoutMs)
				{
					closeStreams();
					connectLoop();

					if (!running)
						break;
				}

				if (writer != null && System.currentTimeMillis() - writer.lastWriteTime > keepAliveMs)
					sendKeepAlive = true;

				// The status is republished at most every 500 ms.
				if (System.currentTimeMillis() - lastStatusTime > 500)
				{
					updateStatus();
					lastStatusTime = System.currentTimeMillis();
				}

				try
				{
					/*
						If we don't have anything in the queues either
					*/

					if (pendingCount() <= 0 && (commandQueue == null || commandQueue.size() <= 0) && !ackRequested && !sendKeepAlive)
					{
						try
						{
							// With nothing to send, a 50 ms nap keeps the loop from spinning.
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						continue;
					}

					try
					{
						// Control bytes go before queued data; any write failure reconnects and
						// restarts the pass.
						if (sendKeepAlive && writer != null)
						{
							writer.writeBytes(new byte[]
									{ 1 });

							writer.flushStream();

							sendKeepAlive = false;
						}

						if (ackRequested && writer != null)
						{
							ackRequested = false;

							writer.writeBytes(new byte[]
									{ 2 });

							writer.flushStream();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						connectLoop();
						continue;
					}

					int commandQueueCount = commandQueue.size();

					try
					{
						// If there are control commands in queue, send them through this connection

						if (commandQueueCount > 0 && writer != null)
						{
							try
							{
								String firstCommand = (String) commandQueue.firstElement();

								byte[] stringData = firstCommand.getBytes("UTF-8");

								if (stringData != null)
								{
									// The frame is one type byte, a four-byte big-endian length,
									// then the body. Type is 100 for commands, and 0 plain or 10
									// encrypted for packets; e.g. "ab" gives 100, 0, 0, 0, 2, 97,
									// 98.
									byte[] fullHeader = new byte[stringData.length + 5];

									fullHeader[0] = 100;

									((Buffer) lengthBuffer).clear();
									// Absolute putInt leaves the position at 0, and clear() before
									// get() reads the four bytes from the start.
									lengthBuffer.putInt(0, stringData.length);
									((Buffer) lengthBuffer).clear();
									lengthBuffer.get(lengthBytes);
									System.arraycopy(lengthBytes, 0, fullHeader, 1, 4);

									// Copy the actual packet body
									System.arraycopy(stringData, 0, fullHeader, 5, stringData.length);
									writer.writeBytes(fullHeader);
									writer.flushStream();

									// The command leaves the queue only if the link still holds
									// after the write; otherwise it is sent again after
									// reconnecting.
									if (!isDisconnected())
										commandQueue.removeElement(firstCommand);
								}
							}
							catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
						}

						if (pendingCount() > 0 && writer != null)
						{
							// Do not send any normal packet until the other side
							// has sent a 2 to signal that it is ready
							if (!peerReady)
							{
								// Until the peer reports ready, byte 3 is sent at most once a
								// second while the loop polls every 10 ms.
								if (System.currentTimeMillis() - lastReadyRequestTime > 1000)
								{
									writer.writeBytes(new byte[]
											{ 3 });

									writer.flushStream();

									lastReadyRequestTime = System.currentTimeMillis();
								}

								try
								{
									Thread.sleep(10);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}

								continue;
							}

							boolean useEncoding = false;

							boolean encryptionPossible = (this instanceof MonitorConnection
									|| this instanceof EncodedAudioStream || this instanceof VideoTransmitter);

							if (encryptionPossible)
							{
								// Connection types that can encrypt hold their packets while
								// getState() returns -1.
								if (crypto.EncryptionKeys.getState() == -1)
								{
									try
									{
										Thread.sleep(10);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}

									continue;
								}
							}

							byte[] stringDataRaw = peekData();
							if (stringDataRaw != null)
							{
								byte[] stringData = stringDataRaw;

								// Only state 1 encrypts; the raw array is kept so the queued
								// element can still be removed after its encrypted copy is sent.
								if (crypto.EncryptionKeys.getState() == 1)
								{
									if (encryptionPossible)
									{
										useEncoding = true;

										if (encoder == null)
											encoder = new crypto.EncryptionKeys(this);

										stringData = encoder.encrypt(stringDataRaw);
									}
								}

								if (stringData != null)
								{
									byte[] fullHeader = new byte[stringData.length + 5];

									fullHeader[0] = (byte) (useEncoding ? 10 : 0);

									((Buffer) lengthBuffer).clear();
									lengthBuffer.putInt(0, stringData.length);
									((Buffer) lengthBuffer).clear();
									lengthBuffer.get(lengthBytes);
									System.arraycopy(lengthBytes, 0, fullHeader, 1, 4);

									// Copy the actual packet body
									System.arraycopy(stringData, 0, fullHeader, 5, stringData.length);

									writer.writeBytes(fullHeader);
									writer.flushStream();

									if (!isDisconnected())
										removeData(stringDataRaw);
								}
								else
								{
									// A null from encrypt leaves the packet queued and retries
									// after 50 ms.
									try
									{
										Thread.sleep(50);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
							}
							else
							{
								try
								{
									Thread.sleep(50);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					catch (Exception e)
					{
						// Any failure while sending reconnects; items not yet removed from the
						// queues are sent again afterwards.
						e.printStackTrace();
						connectLoop();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					connectLoop();
				}
			}
			else
			{
				break;
			}
		}

		// Leaving the loop ends in close(), which clears the queues and publishes status 0 if that
		// has not happened yet.
		close();
	}
}
