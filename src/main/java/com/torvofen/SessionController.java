/*
 * Coordinates one monitoring session between a sender and a receiver device. It opens a control
 * connection to a server, interprets the server's "!n_" replies in handleServerMessage, and starts
 * or stops the audio and video links that those replies and peer commands ask for. run() takes
 * commands from the messages vector one at a time and dispatches "#n" signals and "prefix_value"
 * strings. Outgoing signals go through sendRaw into the control connection's packet queue, where
 * stale copies can be removed before they are sent, while results for the UI are posted into
 * AppState's message queue through postMessage. The link fields, connecting and mode are shared
 * with connection threads, so the methods that replace links are synchronized on this object;
 * startControl creates the messages vector and control connection the rest relies on.
 */
package com.torvofen;

import android.content.Context;
import android.os.Message;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Vector;

/** Manages sockets and communication between sender and receiver. */
public final class SessionController extends Thread implements
		SensorDisplayListener {

	/**
	 * Whether the session should be re-established
	 */
	boolean running;

	/** Last and current audio transmission mode */
	int lastMode, mode;

	/** Controller audio connection to the other device */
	EncodedAudioStream audioConnection;

	/** Microphone listener used by the receiver in mode 3 */
	AudioSampleForwarder playbackTask;

	/** Sound monitor thread of the sender */
	SoundMonitorThread audioReceiver;

	/** Volume ratio to restore when leaving mode 3 */
	double playbackRatio;

	/** Session start time */
	long sessionStart;

	/** Session start time reported by the other device */
	long peerSessionStart;

	/** Whether an audio link has been requested */
	boolean connecting;

	/** Control messages connection to the other device */
	MonitorConnection controlConnection;

	/** Video link to the other device */
	VideoTransmitter senderLink;

	/** Used to assert whether a connection can be recovered */
	boolean canRetry;

	/** Session tag of the current session */
	String sessionToken;

	/** Video mode requested by the sender, e.g. "multiple" */
	String senderMode;

	/** Used to keep connection alive */
	ConnectionWatchdog monitorThread;

	/** Last humidity and temperature sent to the receiver */
	String lastSentHumidity, lastSentTemperature;

	/** Pending commands */
	Vector messages;

	/**
	 * Shows a FATAL server connection error.
	 */
	static void showFatalError() {
		// The controller service is stopped first, then 34 is posted, followed by a permanent 38
		// that carries a title and text pair like the other 38 and 39 posts in this class.
		AppState.stopControllerService(false);
		postMessage(34, null, false);
		postMessage(38,
				new String[] {
						AppState.getStringResource(R.string.ALERTDIALOG_Title_Error),
						AppState.getStringResource(R.string.ALERT_FATAL_SERVER_CONNECTION_ERROR_Message) }, true);
	}

	/**
	 * Enqueues a pending message to postMessage a broadcast
	 *
	 * @param what
	 *            The action to broadcast
	 * @param payload
	 *            The payload to broadcast
	 */
	public static void postEvent(int what, Serializable payload) {
		// A shortcut for a non-permanent post, so no pending-messages notification is shown.
		postMessage(what, payload, false);
	}

	/**
	 * Enqueues a pending message to postMessage a broadcast
	 *
	 * @param what
	 *            The action to broadcast
	 * @param payload
	 *            Optional payload to broadcast
	 * @param permanent
	 *            Whether to also show the pending messages notification.
	 */

	public static void postMessage(int what, Object payload, boolean permanent) {
		// The caller's code goes through MessageCodes.ordinal before it becomes what, so callers
		// pass their own code numbers and the comparisons below test the translated value.
		Message m = Message.obtain();
		int msg_what = MessageCodes.ordinal(what);
		m.what = msg_what;
		m.obj = payload;

		// A new 30 first removes queued messages of type 31, and a new 31 removes those of type
		// 32; no other code removes anything here.
		if (msg_what == 30)
			AppState.removeMessagesOfType(31);
		else if (msg_what == 31)
			AppState.removeMessagesOfType(32);
		// Each post is wrapped with its permanent flag and appended. For permanent posts the
		// notification is shown before dispatch, and dispatchMessageQueue runs on every post,
		// permanent or not.
		PendingMessage pending = new PendingMessage();
		pending.message = m;
		pending.pending = permanent;
		AppState.messageQueue.add(pending);
		if (permanent)
			AppState.showPendingMessagesNotification();
		AppState.dispatchMessageQueue();
	}

	/**
	 * Sends sender information (humidity) to the receiver.
	 *
	 * @param humidity
	 *            information to send
	 */
	@Override
	public final void showHumidity(String humidity) {
		// Sent only when the value changes, and only by the sender. Any older queued value is
		// removed first, so at most one humidity message waits in the queue. lastSentHumidity starts
		// null, so the first value is always sent. A null argument throws.
		if (!humidity.equals(lastSentHumidity)) {
			// lastSentHumidity is updated in both roles, so a receiver also remembers the last
			// value even though it sends nothing.
			lastSentHumidity = humidity;
			if (AppState.isSender) {
				removeQueuedMessages("snH_", true); //$NON-NLS-1$
				sendRaw("snH_" + lastSentHumidity); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Sends sender information (temperature) to the receiver.
	 *
	 * @param temperature
	 *            Sender temperature information
	 */
	@Override
	public final void showTemperature(String temperature) {
		// Same pattern as showHumidity with the "snT_" prefix: a value is sent only when it
		// changes and only by the sender, and any older queued temperature is removed first.
		// lastSentTemperature starts null, so the first value is always sent, and a null argument
		// throws.
		if (!temperature.equals(lastSentTemperature)) {
			lastSentTemperature = temperature;
			if (AppState.isSender) {
				removeQueuedMessages("snT_", true); //$NON-NLS-1$
				sendRaw("snT_" + lastSentTemperature); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Shuts down and then optionally re-initializes the controlConnection to
	 * the other device.
	 *
	 * @param waitLong
	 *            Whether to wait longer before closing the control connection.
	 * @param sendFinalCommand
	 *            Whether to send a final control command before closing
	 * @param rebuild
	 *            Whether to restart after resetting
	 */
	final synchronized void reset(boolean waitLong, boolean sendFinalCommand,
			boolean rebuild, int server) {
		// Pending peer commands are dropped first, so run() does not act on them while the links
		// are torn down.
		messages.removeAllElements();
		// On the sender, setMode(1) sends "aTM_1" and its mode-1 branch closes the audio link; the
		// stopVideo and stopAudio calls that follow close whatever link remains and notify the
		// peer.
		if (AppState.isSender)
			setMode(1);
		stopVideo(true);
		stopAudio(true);
		// The monitor thread is asked to stop only by clearing its running flag; reset does not
		// wait for it to end.
		if (audioReceiver != null) {
			audioReceiver.running = false;
			audioReceiver = null;
			stopAudio(true);
		}
		// On the receiver, the mode-3 microphone forwarder is detached from this controller and
		// unregistered from MicrophoneListeners.
		if (playbackTask != null) {
			playbackTask.controller = null;
			MicrophoneListeners.unregister(playbackTask);
			playbackTask = null;
		}
		if (controlConnection != null) {
			// The final command is only queued here. The sleep below gives the connection time to
			// send it before close(): 2000 ms with waitLong, otherwise 200 ms.
			if (sendFinalCommand)
				sendControlCommand(13, false);
			// reset is synchronized, so this sleep holds the object's monitor, and other
			// synchronized methods such as stopAudio, startVideo or startControl wait until it
			// ends.
			try {
				Thread.sleep(waitLong ? 2000 : 200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (controlConnection != null) {
				controlConnection.close();
				controlConnection = null;
			}
		}
		// A new session is built only when running is still set. startControl gets startThread
		// false, so this thread is not started a second time.
		if (rebuild && running)
			startControl(server, false);
		else {
			// Otherwise the session ends for good: clearing running ends run()'s loop after its
			// current pass, the watchdog is stopped through its flag, and a ServiceRemoveThread is
			// started with this controller.
			running = false;
			if (monitorThread != null) {
				monitorThread.running = false;
				monitorThread = null;
			}
			new ServiceRemoveThread(1, this).start();
			SilenceController.stop();
		}
	}

	/**
	 * Initializes a ControlConnection
	 *
	 * @param server
	 *            Server to connect to; 0 picks one at random.
	 * @param startThread
	 *            Whether to start this thread
	 */
	final synchronized void startControl(int server,
			boolean startThread) {
		// The link fields are cleared here, not closed; reset closes the links before it calls
		// this method.
		controlConnection = null;
		senderLink = null;
		senderMode = null;
		audioConnection = null;
		audioReceiver = null;
		playbackTask = null;
		connecting = false;
		// A new messages vector replaces the old one, and run() locks on whichever vector the
		// field holds at each pass.
		messages = new Vector();
		AppState.linkStatus = new HashMap();
		// On the sender this starts a new sound monitor before the control connection exists.
		startAudioReceiver();
		MonitorConnection connection = new MonitorConnection(
				false, this, server, null,
				"controlTransmitter");
		connection.lastProbeTime = 0;
		connection.start();
		controlConnection = connection;
		// Only one watchdog is created per controller. reset clears monitorThread only when the
		// session ends, so a rebuilt session keeps the existing watchdog.
		if (monitorThread == null) {
			monitorThread = new ConnectionWatchdog(this);
			monitorThread.start();
		}
		// Thread.start() may be called only once. A second call with startThread set throws
		// IllegalThreadStateException.
		if (startThread)
			start();
	}

	/**
	 * Handles a text message from the server.
	 *
	 * @param connection
	 *            Control channel
	 * @param connectType
	 *            Connection type
	 * @param raw
	 *            Contents of message
	 */
	final void handleServerMessage(SocketConnectionThread connection,
			int connectType, String raw) {
		// For example, "!0_1_" splits into "!0", "1" and "", so an empty last field still has an
		// index.
		String[] tokens = raw.split("_", -1); // needed to prevent last token //$NON-NLS-1$
		// from being trimmed off
		try {

			// Each reply starts with "!<n>_". tokens[1] is "1" on success, and on failure most
			// replies carry an error code in tokens[2].
			if (raw.startsWith("!0_")) { //$NON-NLS-1$
				// The success fields come in order: device uid, device id, expiry string, outdated
				// flag and new tan. The tan and uid are stored and saved before the session tag is
				// built.
				if (tokens[1].equals("1")) { //$NON-NLS-1$
					String lngLstClntID = tokens[2];
					String idsnsr = tokens[3];
					String senderExpireDateString = tokens[4];
					String outdated = tokens[5];
					String newTan = tokens[6];
					AppState.setTan(newTan);
					AppState.setDeviceUid(lngLstClntID);
					connection.mode = connectType;
					connection.deviceId = idsnsr;
					AppState.wasSuccessfulSenderInPast = true;
					AppState.savePreferences();
					sessionToken = AppState.buildDeviceTag();
					postEvent(33, null);
					// An expiry of "-1" posts nothing, and any other string is passed on with
					// event 54. The outdated flag works the other way: only "-1" posts 68.
					if (!senderExpireDateString.equalsIgnoreCase("-1"))
						postEvent(54, senderExpireDateString);
					if (outdated.equalsIgnoreCase("-1"))
						postEvent(68, null);
				} else if (tokens[2].equals("6")) {
					restartSession(Integer.valueOf(tokens[3]));
				} else { // errors
					// All other codes stop the controller first and then pick the alert by code;
					// codes outside 1 to 5 fall to showFatalError.
					AppState.stopController();
					if (tokens[2].equals("1")) {
						postMessage(48, null, true);
					} else if (tokens[2].equals("2")) {
						postEvent(49, null);
					} else if (tokens[2].equals("3")) { // trial license: wait before next session
						// The hours value replaces the "_xyz_" placeholder in the localized
						// message before the permanent 39 is posted.
						String hoursGiveUpMobilePassword = tokens[3];
						postEvent(34, null);
						String msg = AppState
								.getStringResource(R.string.ALERT_TRIAL_LICENSE_WAIT_BEFORE_NEXT_SESSION_Message);
						msg = msg.replaceAll("_xyz_",
								hoursGiveUpMobilePassword);
						postMessage(
								39,
								new String[] {
										AppState.getStringResource(R.string.ALERT_TRIAL_LICENSE_WAIT_BEFORE_NEXT_SESSION_Title),
										msg }, true);
					} else if (tokens[2].equals("4")) {
						postEvent(34, null);
						postMessage(
								38,
								new String[] {
										AppState.getStringResource(R.string.ALERTDIALOG_Title_Error),
										AppState.getStringResource(R.string.ALERT_SHOULD_NEVER_HAPPEN) },
								true);
					} else if (tokens[2].equals("5")) { // no trusted device
						// The past-sender flag is cleared and saved before the alert is posted.
						AppState.wasSuccessfulSenderInPast = false;
						AppState.savePreferences();
						postEvent(34, null);
						postEvent(
								38,
								new String[] {
										AppState.getStringResource(R.string.ALERTDIALOG_Title_Error),
										AppState.getStringResource(R.string.ALERT_No_Trusted_Devices_Found) });
					} else {
						showFatalError();
					}
				}
			} else if (raw.startsWith("!1_")) { //$NON-NLS-1$
				// The success fields are device uid, device id, last sender uid and new tan.
				// clientId is cleared on this path and on error paths 1, 2 and 4 below.
				if (tokens[1].equals("1")) { //$NON-NLS-1$
					String deviceUid = tokens[2];
					String deviceId = tokens[3];
					String lastSenderUid = tokens[4];
					String newTan = tokens[5];
					AppState.clientId = null;
					AppState.setTan(newTan);
					AppState.setDeviceUid(deviceUid);
					connection.mode = connectType;
					connection.deviceId = deviceId;
					AppState.lastSenderDeviceUID = lastSenderUid;
					AppState.savePreferences();
					sessionToken = AppState.buildSessionTag();
					postEvent(33, null);
					postEvent(
							32,
							AppState.getStringResource(R.string.TOAST_Password_valid_session_joined));

				} else {
					String fehlerCode = tokens[2];
					// Code 4 stores the same fields as a success, then reconnects to the server
					// number in tokens[6] instead of ending the session.
					if (fehlerCode.equals("4")) {
						String deviceUid = tokens[3];
						String lastSenderUid = tokens[4];
						String newTan = tokens[5];
						int server = Integer.valueOf(tokens[6]);
						AppState.clientId = null;
						AppState.setTan(newTan);
						AppState.setDeviceUid(deviceUid);
						AppState.lastSenderDeviceUID = lastSenderUid;
						AppState.savePreferences();
						sessionToken = AppState.buildSessionTag();
						restartSession(server);
					} else {
						// All remaining codes stop the controller. Codes 1 and 2 still carry the
						// uid, sender uid and tan and store them, code 3 reports a wrong password,
						// and anything else is fatal.
						AppState.stopController();
						if (fehlerCode.equals("1") || fehlerCode.equals("2")) { //$NON-NLS-1$ //$NON-NLS-2$
							String deviceUid = tokens[3];
							String lastSenderUid = tokens[4];
							String newTan = tokens[5];
							AppState.clientId = null;
							AppState.setTan(newTan);
							AppState.setDeviceUid(deviceUid);
							AppState.lastSenderDeviceUID = lastSenderUid;
							AppState.savePreferences();
							postEvent(34, null);
							if (fehlerCode.equals("1"))
								postEvent(
										38,
										new String[] {
												AppState.getStringResource(R.string.ALERT_PAIRED_BUT_SENDER_OFFLINE_Title),
												AppState.getStringResource(R.string.ALERT_PAIRED_BUT_SENDER_OFFLINE_Message) });
							if (fehlerCode.equals("2"))
								postEvent(
										38,
										new String[] {
												AppState.getStringResource(R.string.ALERT_PAIRED_BUT_COMMUNICATION_ERROR_Title),
												AppState.getStringResource(R.string.ALERT_PAIRED_BUT_COMMUNICATION_ERROR_Message) });
						} else if (fehlerCode.equals("3")) { // password //$NON-NLS-1$
							// wrong
							postEvent(34, null);
							postEvent(
									38,
									new String[] {
											AppState.getStringResource(R.string.ALERTDIALOG_Title_Error),
											AppState.getStringResource(R.string.ALERT_PASSWORD_INVALID_Message) });
						} else {
							showFatalError();
						}
					}
				}
			} else if (raw.startsWith("!2_")) { //$NON-NLS-1$
				// A success carries only the device id and new tan; the stored device uid is left
				// as it is.
				if (tokens[1].equals("1")) { //$NON-NLS-1$
					String deviceId = tokens[2];
					String newTan = tokens[3];
					AppState.setTan(newTan);
					connection.mode = connectType;
					connection.deviceId = deviceId;
					sessionToken = AppState.buildSessionTag();
					postEvent(33, null);
					postEvent(32,
							AppState.getStringResource(R.string.TOAST_session_joined));

				} else {
					String fehlerCode = tokens[2];
					// Code 3 with canRetry set waits 10 seconds on the calling thread and then
					// reconnects with server 0. Without canRetry, the same code 3 ends the session
					// with the sender-offline alert below.
					if (this.canRetry && fehlerCode.equals("3")) {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						restartSession(0);
					} else if (fehlerCode.equals("5")) {
						String newTan = tokens[3];
						int server = Integer.valueOf(tokens[4]);
						AppState.setTan(newTan);
						sessionToken = AppState.buildSessionTag();
						restartSession(server);
					} else {
						AppState.stopController();
						if (fehlerCode.equals("1")) {
							// Code 1 clears and saves the stored sender uid before the alert is
							// shown.
							AppState.lastSenderDeviceUID = null;
							AppState.savePreferences();
							postEvent(34, null);
							postEvent(38, new String[] {
									AppState.getStringResource(R.string.ALERTDIALOG_Title_Error),
									AppState.getStringResource(R.string.ALERT_RE_PAIR_Message) });
						} else if (fehlerCode.equals("2")) {
							postEvent(49, null);
						} else if (fehlerCode.equals("3")) { // sender offline
							postEvent(34, null);
							postEvent(38, new String[] {
									AppState.getStringResource(R.string.ALERT_SENDER_OFFLINE_Title),
									AppState.getStringResource(R.string.ALERT_SENDER_OFFLINE_Message) });
						} else if (fehlerCode.equals("4")) {
							postMessage(48, null, true);
						} else {
							showFatalError();
						}
					}
				}
			} else if (raw.startsWith("!3_")) { //$NON-NLS-1$
				// A successful send needs no action.
				if (tokens[1].equals("1")) { // Sending OK

				} else {
					String fehlerCode = tokens[2];
					// Code 1 closes only the link the reply arrived on, chosen by the connection's
					// class, and notifies the peer. A reply on a connection of neither class is
					// fatal.
					if (fehlerCode.equals("1")) {
						if (connection instanceof VideoTransmitter)
							stopVideo(true);
						else if (connection instanceof EncodedAudioStream)
							stopAudio(true);
						else
							showFatalError();
					} else if (fehlerCode.equals("2")) {
						AppState.stopController();
						postEvent(49, null);
					} else { // unknown error
						showFatalError();
					}
				}
			} else if (raw.startsWith("!4_")) { // 4. Transmission Request //$NON-NLS-1$
				// The fields are the destination client id, the transmission id, and the type: "0"
				// for video or "1" for audio. These are the same digits that startVideo and
				// requestPlayback put into their "4_" requests.
				if (tokens[1].equals("1")) { //$NON-NLS-1$
					String destination = tokens[2];
					int keyid = Integer.valueOf(tokens[3]);
					String transmissionType = tokens[4];
					if (transmissionType.equals("0")) { // video stream
						// A video link is built only if none exists. It then streams continuously
						// when the sender asked for "multiple" and runs in background mode
						// otherwise; startVideo sets senderMode on the sender.
						if (this.senderLink == null)
							startVideoReceiver(keyid,
									destination);
						if (this.senderLink != null) {
							if (senderMode != null
									&& senderMode
											.equals("multiple"))
								this.senderLink.startStreaming();
							else
								this.senderLink.startBackgroundMode();
						}
					}
					if (transmissionType.equals("1")) { // audio stream
						// An existing audio link is kept; a new one is started only when
						// audioConnection is null.
						if (audioConnection == null)
							startAudioTransmitter(
									keyid,
									destination);
					}
				}
			} else if (raw.startsWith("!5_")) { // 5. remove trusted device //$NON-NLS-1$
				// Removing the trusted device clears the past-sender flag and the stored sender
				// uid before the controller stops.
				if (tokens[1].equals("1")) {
					AppState.wasSuccessfulSenderInPast = false;
					AppState.savePreferences();
					AppState.lastSenderDeviceUID = null;
					AppState.savePreferences();
					AppState.stopController();
					postEvent(34, null);
					postEvent(38, new String[] {
							AppState.getStringResource(R.string.ALERT_REMOVE_TRUSTED_SUCCESSFUL_Title),
							AppState.getStringResource(R.string.ALERT_REMOVE_TRUSTED_SUCCESSFUL_Message) });
				} else {
					AppState.stopController();
					String fehlerCode = tokens[2];
					if (fehlerCode.equals("1")) {
						postEvent(48, null);
					} else if (fehlerCode.equals("2")) {
						postEvent(49, null);
					} else { // unknown error
						showFatalError();
					}
				}
			} else if (raw.startsWith("!6_")) { //$NON-NLS-1$
				// A success carries the device id, three intervals, a duration, a distance and a
				// new tan. The numbers are parsed only while the payload for 44 is built, so a
				// non-numeric field skips just the post, after the tan, uid and stop have taken
				// effect.
				if (tokens[1].equals("1")) {
					String idsnsr = tokens[2];
					String interval1 = tokens[3];
					String interval2 = tokens[4];
					String interval3 = tokens[5];
					String duration = tokens[6];
					String distance = tokens[7];
					String lngLstTstCln = tokens[8];
					AppState.setTan(lngLstTstCln);
					AppState.setDeviceUid(idsnsr);
					AppState.stopController();
					postEvent(44,
							new Object[] { duration, Integer.valueOf(distance),
									Integer.valueOf(interval1),
									Integer.valueOf(interval2),
									Integer.valueOf(interval3) });
				} else {
					AppState.stopController();
					String fehlerCode = tokens[2];
					if (fehlerCode.equals("1")) {
						postEvent(48, null);
					} else if (fehlerCode.equals("2")) {
						postEvent(49, null);
					} else { // unknown error
						showFatalError();
					}
				}
			} else if (raw.startsWith("!7_")) { // 7. licenses and purchases //$NON-NLS-1$
				// Licence replies stop the controller before any branch, success or not. On
				// success tokens[2] selects the result: 0 and 3 carry two values, 2 carries one,
				// and 1 and 4 show fixed alerts.
				AppState.stopController();
				if (tokens[1].equals("1")) {
					postEvent(34, null);
					if (tokens[2].equals("0"))
						postEvent(67,
								new String[] { tokens[3], tokens[4] });
					if (tokens[2].equals("1"))
						postEvent(
								38,
								new String[] {
										AppState.getStringResource(R.string.ALERT_LMO_SUBSCRIPTION_CANCEL_OK_Title),
										AppState.getStringResource(R.string.ALERT_LMO_SUBSCRIPTION_CANCEL_OK_Message) });
					if (tokens[2].equals("2"))
						postEvent(69,
								tokens[3]);
					if (tokens[2].equals("3"))
						postEvent(72,
								new String[] { tokens[3], tokens[4] });
					if (tokens[2].equals("4"))
						postEvent(
								38,
								new String[] {
										AppState.getStringResource(R.string.LMO_License_Number),
										AppState.getStringResource(R.string.LMO_LICENSE_NUMBER_License_successfully_activated) });
				} else {
					// On failure tokens[2] names the operation and tokens[3] gives the error code;
					// operation 99 uses the general codes 1 and 2. The checks are separate ifs,
					// but a token matches at most one of them.
					if (tokens[2].equals("99")) {
						String fehlerCode = tokens[3];
						if (fehlerCode.equals("1")) {
							postEvent(48, null);
						} else if (fehlerCode.equals("2")) {
							postEvent(49, null);
						} else { // unknown error
							showFatalError();
						}
					}
					// purchase
					if (tokens[2].equals("0")) {
						String fehlerCode = tokens[3];
						if (fehlerCode.equals("0")) { // licence item does not exist
							postEvent(34, null);
							postMessage(
									38,
									new String[] {
											AppState.getStringResource(R.string.ALERTDIALOG_Title_Error),
											AppState.getStringResource(R.string.ALERT_INIT_PURCHASE_ERROR_LICENCE_ITEM_NOT_EXIST_Message) },
									true);
						} else if (fehlerCode.equals("1")) { // maximum prepaid days reached
							postEvent(34, null);
							postMessage(
									38,
									new String[] {
											AppState.getStringResource(R.string.ALERTDIALOG_Title_Error),
											AppState.getFormattedStringResource(R.string.ALERT_INIT_PURCHASE_ERROR_MAXIMUM_PREPAID_DAYS_REACHED_Message, AppState.getStringResource(R.string.app_name)) },
									true);
						} else if (fehlerCode.equals("2")) { // another subscription exists
							postEvent(34, null);
							postMessage(
									38,
									new String[] {
											AppState.getStringResource(R.string.ALERTDIALOG_Title_Error),
											AppState.getStringResource(R.string.ALERT_INIT_PURCHASE_ERROR_ANOTHER_SUBSCRIPTION_NOT_BUY_MORE_Message) },
									true);
						} else { // unknown error
							showFatalError();
						}
					}
					// cancel subscription
					if (tokens[2].equals("1")) {
						String fehlerCode = tokens[3];
						if (fehlerCode.equals("0")) {
							postEvent(34, null);
							postMessage(
									38,
									new String[] {
											AppState.getStringResource(R.string.ALERTDIALOG_Title_Error),
											AppState.getStringResource(R.string.ALERT_LMO_Subscription_Cancel_Failed) },
									true);

						} else { // unknown error
							showFatalError();
						}
					}
					// purchase history
					if (tokens[2].equals("2")) {
						String fehlerCode = tokens[3];
						if (fehlerCode.equals("0")) {
							postEvent(34, null);
							postEvent(
									38,
									new String[] {
											AppState.getStringResource(R.string.ALERTDIALOG_Title_Error),
											AppState.getStringResource(R.string.LMO_PURCHASE_HISTORY_Could_not_retrieve_purchase_history_because_no_license_was_found_for_this_device) });
						} else { // unknown error
							showFatalError();
						}
					}
					// Operation 3 has no specific error code here and is always fatal.
					if (tokens[2].equals("3")) {
						showFatalError();
					}
					// license number verification
					if (tokens[2].equals("4")) {
						String fehlerCode = tokens[3];
						if (fehlerCode.equals("0")) { // no license found for entered license number
							postEvent(34, null);
							postEvent(
									38,
									new String[] {
											AppState.getStringResource(R.string.LMO_License_Number),
											AppState.getStringResource(R.string.LMO_LICENSE_NUMBER_No_license_found_for_the_entered_license_number) });
						} else { // unknown error
							showFatalError();
						}
					}
				}
			} else if (raw.startsWith("!90_")) { // license already connected to other sender //$NON-NLS-1$
				AppState.stopController();
				postEvent(
						34,
						null);
				postMessage(
						38,
						new String[] {
								AppState.getStringResource(R.string.ALERT_OTHER_SENDER_SAME_LICENSE_CONNECTED_Title),
								AppState.getStringResource(R.string.ALERT_OTHER_SENDER_SAME_LICENSE_CONNECTED_Message) },
						true);
			} else if (raw.startsWith("!91_")) { // license expiry //$NON-NLS-1$
				// A tokens[1] from 0 to 23 is only a warning, shown on the sender alone, and the
				// session continues. Any other value ends the controller: -2 means an expired
				// trial and every other value an expired licence. The sender gets a 39 alert and
				// the receiver a 38 alert with the sender-specific text. For example, "!91_5"
				// warns, "!91_-2" ends a trial and "!91_30" ends a licence.
				int isTestLicense = Integer.valueOf(tokens[1]);

				if (isTestLicense >= 0 && isTestLicense <= 23) { // expiry warning
					if (AppState.isSender)
						postMessage(
								39,
								new String[] {
										AppState.getStringResource(R.string.ALERT_LICENSE_EXPIRY_WARNING_Title),
										AppState.getStringResource(R.string.ALERT_LICENSE_EXPIRY_WARNING_Message) },
								true);
				} else {
					AppState.stopController();
					postEvent(
							34, null);
					if (isTestLicense == -2) {
						if (AppState.isSender) {
							postMessage(
									39,
									new String[] {
											AppState.getStringResource(R.string.ALERT_TRIAL_LICENSE_EXPIRED_Title),
											AppState.getStringResource(R.string.ALERT_TRIAL_LICENSE_EXPIRED_Message) },
									true);
						} else {
							postMessage(
									38,
									new String[] {
											AppState.getStringResource(R.string.ALERT_TRIAL_LICENSE_EXPIRED_Title),
											AppState.getStringResource(R.string.ALERT_TRIAL_LICENSE_EXPIRED_Sender_Message) },
									true);
						}
					} else {
						if (AppState.isSender) {
							postMessage(
									39,
									new String[] {
											AppState.getStringResource(R.string.ALERT_LICENSE_EXPIRED_Title),
											AppState.getStringResource(R.string.ALERT_LICENSE_EXPIRED_Message) },
									true);
						} else {
							postMessage(
									38,
									new String[] {
											AppState.getStringResource(R.string.ALERT_LICENSE_EXPIRED_Title),
											AppState.getStringResource(R.string.ALERT_LICENSE_EXPIRED_Sender_Message) },
									true);
						}
					}
				}
			} else if (raw.startsWith("!92_")) {
				// The session restarts only when this reply arrives on the control connection; on
				// any other connection it is ignored.
				if (connection instanceof MonitorConnection)
					restartSession(0);
			} else if (raw.startsWith("!93_")) { // session closed because another receiver //$NON-NLS-1$
				// requested a connection to the sender
				if (connection instanceof MonitorConnection) {
					// The sender simply reconnects. The receiver ends its controller and tells the
					// user why.
					if (AppState.isSender) {
						restartSession(0);
					} else {
						AppState.stopController();
						postEvent(
								34,
								null);
						String msg = AppState
								.getStringResource(R.string.ALERT_SESSION_CLOSED_BECAUSE_OTHER_RECEIVER_REQUESTED_CONNECTION_TO_SENDER_Message);
						// The note about the alarm preference is appended only when that alarm is
						// on and its type is not "silent"; without an app context the note reads
						// "error". The alert is permanent exactly when alarmOnRemoteQuit is set.
						if (AppState.alarmOnRemoteQuit
								&& !"silent".equals(AppState.notifyAlarmTypeString)) {
							msg += "\n\n";
							String preferences = AppState.getStringResource(R.string.PREF_GEN_Preferences);
							String alarmOnRemoteQuitTitle = AppState.getStringResource(R.string.PREF_GEN_ALARMONREMOTEQUIT_Title);
							Context context = AppState.appContext;
							msg += "("
									+ (context != null
											? context.getString(R.string.ALERT_SENDER_LOGOUT_Message_Note_Preferences_ALARM_ON_REMOTE_QUIT,
													preferences, alarmOnRemoteQuitTitle)
											: "error")
									+ ")";
						}
						postMessage(
								38,
								new String[] {
										AppState.getStringResource(R.string.ALERT_SESSION_CLOSED_BECAUSE_OTHER_RECEIVER_REQUESTED_CONNECTION_TO_SENDER_Title),
										msg },
								AppState.alarmOnRemoteQuit);
					}
				}
			} else if (raw.startsWith("!96_") //$NON-NLS-1$
					|| raw.startsWith("!97_")) { //$NON-NLS-1$
				// As with "!92_", only the control connection triggers a restart, here with server
				// 0.
				if (connection instanceof MonitorConnection)
					restartSession(0);
			} else if (raw.startsWith("!98_")) { //$NON-NLS-1$
				AppState.stopController();
				postEvent(34, null);
				postEvent(41, null);
			} else if (raw.startsWith("!99_")) { //$NON-NLS-1$
				String lastClntID = tokens[1];
				AppState.stopController();
				postEvent(50,
						lastClntID);
			} else { // unknown message
			}
		} catch (ArrayIndexOutOfBoundsException aioe) {
			// Replies with too few fields or a non-numeric number end here, and any state an
			// earlier line of the branch already changed stays changed.
			aioe.printStackTrace();
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
	}

	/**
	 * Removes a type of text command from the pending control-message list.
	 *
	 * @param type
	 *            Type to clear
	 */
	final void clearPendingCommand(int type) {
		// This builds the exact "#<ordinal>" text that sendControlCommand queues, and it matches
		// exactly, so clearing "#1" leaves a queued "#12" alone.
		removeQueuedMessages(
				"#" + (MessageCodes.ordinal(type)), false);
	}

	/**
	 * Removes text commands from the pending control-message list.
	 *
	 * @param msg
	 *            Signal code to clear. e.g. "#1"
	 * @param followed
	 *            Whether to check with startsWith
	 */
	final void removeQueuedMessages(String msg, boolean followed) {
		// Without a control connection nothing is queued, so nothing is removed.
		if (controlConnection != null)
			try {
				// Iterating over a clone lets entries be removed from the live queue without a
				// ConcurrentModificationException. removeElement compares byte arrays by identity,
				// so it removes the very array that was read.
				for (byte[] message : (Vector<byte[]>) controlConnection.packetQueue
						.clone()) {
					String text = new String(message, "UTF-8");
					// With followed set, the prefix "snH_" removes "snH_42"; without it, only an
					// identical string is removed.
					if ((followed && text.startsWith(msg))
							|| (!followed && text.equals(msg)))
						controlConnection.packetQueue.removeElement(message);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Sends a control signal down the control channel
	 *
	 * @param type
	 *            Signal type
	 * @param sync
	 *            Whether to remove queued copies of the same signal first.
	 */
	final void sendControlCommand(int type, boolean sync) {
		// With sync, queued copies are removed first, so at most one copy of this signal waits in
		// the queue.
		if (sync)
			clearPendingCommand(type);
		sendRaw("#" + (MessageCodes.ordinal(type)));
	}

	/**
	 * Sends a string down the control channel
	 *
	 * @param message
	 *            Signal contents
	 */
	final void sendRaw(String message) {
		try {
			// The message is dropped without error when there is no control connection.
			if (controlConnection != null)
				controlConnection.enqueueData(message.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/** Shows the session duration, or asks the other device for it */
	final void reportDuration() {
		// Any older 28 is removed first, so only the newest duration waits in the queue. The
		// sender posts only its own start time, and the receiver posts both times once the peer's
		// start is known.
		if (AppState.isSender) {
			AppState.removeMessagesOfType(28);
			postMessage(28,
					new long[] { sessionStart }, false);
		} else if (peerSessionStart != 0) {
			AppState.removeMessagesOfType(28);
			postMessage(28,
					new long[] { sessionStart, peerSessionStart }, false);
		} else {
			// peerSessionStart 0 means the peer's start time is not known yet. The reply "dA_" sets it
			// and calls this method again.
			sendControlCommand(25, true);
		}
	}

	/** Sends video settings to the other device */
	final void sendVideoSetup() {
		// Nothing is sent or posted while no video link exists.
		if (senderLink != null) {
			// The format is "vS_<width>_<height>_90_<night 1/0>_<frame interval ms>_<snapshot
			// ms>_<max resolution>". For example, 640, 480, night on, 500, 10000 and "high" give
			// "vS_640_480_90_1_500_10000_high". The vS_ branch of run() reads these seven fields
			// in order, and the fixed 90 becomes jpegQuality.
			String buf = "vS_" + AppState.receiverViewWidth + "_"
					+ AppState.receiverViewHeight
					+ "_" + 90;
			buf += AppState.videoReceiverNightMode ? "_1" : "_0";
			buf += "_" + AppState.videoReceiverFrameIntervalMs
					+ "_" + AppState.videoReceiverSnapshotDurationMs
					+ "_" + AppState.videoTransmissionMaxResolution;
			sendRaw(buf);
			postMessage(30,
					null, false);
		}
	}

	/**
	 * Sets the sender audio transmission mode.
	 *
	 * @param newMode
	 *            1, 2 or 3; 4 switches back to the last mode other than 3
	 */
	final void setMode(int newMode) {
		// A value of 4 restores lastMode, the last mode other than 3. Any value that is still not
		// 1 to 3 changes nothing except the lastMode update at the end; for example, 4 before any
		// other mode, while lastMode is still 0.
		if (newMode == 4)
			newMode = lastMode;
		if (newMode == 1
				|| newMode == 2
				|| newMode == 3) {
			if (AppState.isSender) {
				// The peer is told the new mode first, and any queued "aTM_" is replaced so only
				// the latest mode goes out.
				removeQueuedMessages("aTM_", true);
				sendRaw("aTM_" + newMode);

				// This leaving-mode-3 block also runs when 3 is set again while already in mode 3.
				if (mode == 3) {
					// wait up to 3 seconds for queued audio to finish playing
					long now = System.currentTimeMillis();
					// Polls every 50 ms for at most 3000 ms. The loop ends early once the queue is
					// empty, the track has played past the last written position, and 350 ms have
					// passed since AppState.lastAudioPlayedTime.
					while (System.currentTimeMillis() < (now + 3000)) {
						EncodedAudioStream link = audioConnection;
						if (link == null
								|| link.playbackThread == null
								|| link.playbackThread.queue == null
								|| (link.playbackThread.queue
										.available() <= 0 && (link.playbackThread.track == null || link.playbackThread.track
											.getPlaybackHeadPosition() > link.playbackThread.lastWritten) && System
										.currentTimeMillis()
										- AppState.lastAudioPlayedTime >= 350))
							break;
						try {
							Thread.sleep(50);
						} catch (InterruptedException ie) {
						}
					}

					// The playback thread is stopped only after the wait above, so queued audio can
					// finish playing first.
					// Read once: a connection thread's stopAudio may clear audioConnection meanwhile.
					EncodedAudioStream link = audioConnection;
					if (link != null
							&& link.playbackThread != null) {
						link.playbackThread.playing = false;
						link.playbackThread = null;
					}

					// Buffered sound-monitor frames are discarded by moving readPos up to writePos
					// under the buffer's lock, unless the buffer was released.
					if (audioReceiver != null && audioReceiver.buffer != null) {
						FifoLock m = audioReceiver.buffer.lock;
						m.lock();
						if (!audioReceiver.buffer.released) {
							audioReceiver.buffer.readPos = audioReceiver.buffer.writePos;
						}
						m.unlock();
					}

					// The volume ratio saved when mode 3 was entered is restored here.
					RingerController.setVolume(playbackRatio, false, false);
				}

				// mode is updated before the new mode is set up, so run() and later calls see the
				// new value.
				mode = newMode;

				// flush buffered packets when switching *to* mode 3
				if (newMode == 3) {
					// A link is requested only if no request is pending. Stale frames in the
					// link's queue are then skipped as above, and playback starts.
					if (!connecting)
						requestPlayback();
					if (audioConnection != null
							&& audioConnection.frameQueue != null) {
						FifoLock m = audioConnection.frameQueue.lock;
						m.lock();
						if (!audioConnection.frameQueue.released) {
							audioConnection.frameQueue.readPos = audioConnection.frameQueue.writePos;
						}
						m.unlock();
					}
					if (audioConnection != null)
						audioConnection.startPlaybackThread();

					// The current volume is saved as a fraction of the maximum before the volume
					// is raised to full; for example, 5 of 15 saves about 0.333.
					double cur = RingerController.getCurrentVolume();
					double max = RingerController.getMaxVolume();
					playbackRatio = (cur * 1.0) / max;
					RingerController.setVolume(1.0, false, false);
				}

				// Mode 2 needs the audio link as well, without the playback and volume changes of
				// mode 3.
				if (newMode == 2 && !connecting) {
					requestPlayback();
				}

				// Mode 1 closes the audio link and notifies the peer, which also clears
				// connecting.
				if (newMode == 1)
					stopAudio(true);
			} else { // receiver
				// When the receiver leaves mode 3, the microphone forwarder is removed, stale
				// received frames are skipped and local playback starts again.
				if (mode == 3) {
					if (playbackTask != null) {
						playbackTask.controller = null;
						MicrophoneListeners.unregister(playbackTask);
						playbackTask = null;
					}

					if (audioConnection != null
							&& audioConnection.frameQueue != null) {
						FifoLock m = audioConnection.frameQueue.lock;
						m.lock();
						if (!audioConnection.frameQueue.released) {
							audioConnection.frameQueue.readPos = audioConnection.frameQueue.writePos;
						}
						m.unlock();
					}

					if (audioConnection != null)
						audioConnection.startPlaybackThread();
				}

				mode = newMode;
				// The new mode is posted as an Integer payload with code 18.
				postMessage(18,
						newMode, false);

				// In mode 3 the receiver stops local playback and registers a microphone forwarder
				// bound to this controller. In other modes, playback starts only if no playback
				// thread exists.
				if (newMode == 3) {
					if (audioConnection != null
							&& audioConnection.playbackThread != null) {
						audioConnection.playbackThread.playing = false;
						audioConnection.playbackThread = null;
					}
					AudioSampleForwarder playback = new AudioSampleForwarder();
					playback.controller = this;
					MicrophoneListeners.register(playback);
					playbackTask = playback;
				} else {
					if (audioConnection != null
							&& audioConnection.playbackThread == null)
						audioConnection.startPlaybackThread();
				}
			}
		}
		// lastMode keeps the last mode other than 3. For example, going 2 → 3 leaves lastMode at
		// 2, so a later 4 returns to 2.
		if (mode != 3)
			lastMode = mode;
	}

	/**
	 * Requests an audio link to the other device.
	 */
	final synchronized void requestPlayback() {
		// A request is made only when the control link's peer is ready and no audio link is
		// usable, meaning it is missing, disconnected or its peer is not ready. A usable link is
		// kept as it is.
		if (controlConnection != null && controlConnection.peerReady) {
			if (audioConnection == null || audioConnection.isDisconnected()
					|| !audioConnection.peerReady) {
				stopAudio(false);
				// The sender asks the server with "4_<uid>_1_<build>", where 1 marks audio as in
				// the "!4_" reply. The receiver instead drops queued 8 and 9 signals and sends 8
				// to the peer.
				if (AppState.isSender && controlConnection != null) {
					controlConnection.queueCommand("4_"
							+ AppState.deviceUID + "_1_" + AppState.buildId,
							false, true, false);
				} else {
					clearPendingCommand(8);
					clearPendingCommand(9);
					sendControlCommand(8, false);
				}
			}

			// connecting is set even when a usable link already exists, which stops run() and
			// setMode from asking again; stopAudio clears it.
			connecting = true;
		} else {
			// Without a ready control link, any audio link is closed and the peer is notified,
			// which also clears connecting.
			stopAudio(true);
		}
	}

	/**
	 * Starts the sound monitor on the sender.
	 */
	final void startAudioReceiver() {
		// A previous monitor is stopped through its flag and dropped, and any audio link is closed
		// with a notice to the peer.
		if (audioReceiver != null) {
			audioReceiver.running = false;
			audioReceiver = null;
			stopAudio(true);
		}
		// Only the sender monitors sound. The loud threshold starts at 0.25 and an "aS_" command
		// can change it, but never below the silence threshold of 0.1; for example, "aS_0.05" sets
		// 0.1.
		if (AppState.isSender) {
			SoundMonitorThread motion = new SoundMonitorThread();
			motion.running = true;
			motion.silenceThreshold = 0.1;
			motion.loudThreshold = 0.25;
			motion.resetPending = false;
			motion.loudCount = 0;
			motion.quietCount = 0;
			// repeatLimit stays -1 until an "aFCN_" command sets a non-negative count.
			motion.repeatLimit = -1;
			motion.repeatCount = 1;
			motion.lastAlertTime = 0;
			motion.lastCalibrationPromptTime = 0;
			motion.calibrating = false;
			motion.calibrationStartTime = 0;
			motion.controller = this;
			// The ring holds 25 slots of 160 samples each, with their used lengths in a parallel
			// array and its own FifoLock for access.
			AudioFrameRing frame = new AudioFrameRing();
			frame.readPos = 0;
			frame.writePos = 0;
			frame.released = false;
			frame.slots = new short[25][160];
			frame.lengths = new int[25];
			frame.lock = new FifoLock();
			motion.buffer = frame;
			// The monitor is registered as a microphone listener and started before it is stored
			// in audioReceiver.
			MicrophoneListeners.register(motion);
			motion.start();
			audioReceiver = motion;
		}
	}

	/**
	 * Starts the audio link to the other device.
	 *
	 * @param keyid
	 *            Transmission id
	 * @param destination
	 *            Destination client id
	 */
	final synchronized void startAudioTransmitter(int keyid,
			String destination) {
		// Any old audio link is closed without notifying the peer, and connecting stays set while
		// the new link comes up.
		stopAudio(false);
		connecting = true;
		EncodedAudioStream audio = new EncodedAudioStream(false, this, keyid,
				destination, "audioTransmitter");
		audio.frameBuffer = new byte[160];
		audio.pendingBytes = new byte[660];
		// setThreadPriority without a thread id changes the calling thread, not the new link's
		// thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// The playback thread runs on the receiver in every mode except 3, and on the sender only
		// in mode 3. This is the same split that setMode() keeps.
		if ((!AppState.isSender && mode != 3)
				|| (AppState.isSender && mode == 3))
			audio.startPlaybackThread();
		// The link is started before it is stored in audioConnection.
		audio.start();
		audioConnection = audio;
		// The sender tells the peer the transmission id and destination with "sAT_"; the
		// receiver's run() handles that by calling this method itself.
		if (AppState.isSender)
			sendRaw("sAT_" + keyid + "_" + destination);

		// A receiver in mode 1 with the transmission alarm on posts a permanent 16 and replaces
		// any older one; stopAudio posts 17 under the same setting.
		if (!AppState.isSender && AppState.audioTransmissionAlarm
				&& mode == 1) {
			AppState.removeMessagesOfType(16);
			postMessage(16,
					null, true);
		}
	}

	@Override
	public final void run() {
		// Each pass handles at most one message. While none is pending, the sender in mode 2 or 3
		// asks for an audio link on every pass.
		while (running) {
			if (AppState.isSender
					&& (mode == 3 || mode == 2)
					&& !connecting)
				requestPlayback();
			String msg = null;
			// The first message is read here but not removed, so it stays queued while it is
			// handled.
			synchronized (this.messages) {
				if (messages.size() > 0)
					msg = (String) messages.firstElement();
			}
			if (msg != null) {
				try {
				if (msg.startsWith("#")) {
					// The number after "#" indexes MessageCodes.values(25). A non-number or an
					// index out of range is caught below, and the message is then removed like any
					// other.
					switch (MessageCodes.ordinal(MessageCodes.values(25)[Integer.valueOf(msg.substring(1))])) {
					case 0:
						startVideo(null);
						break;
					case 1:
						stopVideo(false);
						break;
					case 2:
						// Codes 2 and 3 start a link if none exists; otherwise they switch the
						// existing link to background or streaming mode.
						if (senderLink == null)
							startVideo(null);
						else
							senderLink.startBackgroundMode();
						break;
					case 3:
						if (senderLink == null)
							startVideo("multiple");
						else
							senderLink.startStreaming();
						break;
					case 4:
						postMessage(6, null,
								false);
						break;
					case 5:
						sendVideoSetup();
						break;
					case 6: // no camera found on the sender
						postMessage(
								4,
								null, false);
						postMessage(
								38,
								new String[] {
										AppState.getStringResource(R.string.ALERT_NO_SENDER_CAMERA_FOUND_Title),
										AppState.getStringResource(R.string.ALERT_NO_SENDER_CAMERA_FOUND_Message) },
								false);
						break;
					case 7:
						requestPlayback();
						break;
					case 8:
						stopAudio(false);
						break;
					case 9: // microphone failed on the sender
						postMessage(
								38,
								new String[] {
										AppState.getStringResource(R.string.ALERT_AUDIORECORDER_INIT_FAILED_Title),
										AppState.getStringResource(R.string.ALERT_AUDIORECORDER_MIC_FAILED_ON_SENDER) },
								true);
						break;
					case 10:
						// This resends the current mode and replaces any queued "aTM_".
						removeQueuedMessages("aTM_",
								true);
						sendRaw("aTM_" + mode);
						break;
					case 11:
						sendRaw("aFCN_25");
						break;
					case 12: // other device logged out
						stopAudio(false);
						stopVideo(false);
						// The sender stays connected: it falls back to mode 1, notifies the user
						// and calls connectLoop on the control connection. The receiver ends its
						// service and shows an alert that is permanent only when alarmOnRemoteQuit
						// is set, with the same preference note as a "!93_" reply.
						if (AppState.isSender) {
							setMode(1);
							postMessage(
									32,
									AppState.getStringResource(R.string.TOAST_RECEIVER_LOGGED_OUT),
									false);

							if (controlConnection != null)
								controlConnection.connectLoop();
						} else {
							AppState.stopControllerService(false);
							postMessage(
									34,
									null, false);
							String rmo = AppState
									.getStringResource(R.string.ALERT_SENDER_LOGOUT_Message);
							if (AppState.alarmOnRemoteQuit
									&& !"silent".equals(AppState.notifyAlarmTypeString)) {
								rmo += "\n\n";
								String preferences = AppState
										.getStringResource(R.string.PREF_GEN_Preferences);
								String alarmOnRemoteQuitTitle = AppState
										.getStringResource(R.string.PREF_GEN_ALARMONREMOTEQUIT_Title);
								Context context = AppState.appContext;
								rmo += "("
										+ (context != null
												? context.getString(R.string.ALERT_SENDER_LOGOUT_Message_Note_Preferences_ALARM_ON_REMOTE_QUIT,
														preferences, alarmOnRemoteQuitTitle)
												: "error")
										+ ")";
							}
							postMessage(
									38,
									new String[] {
											AppState.getStringResource(R.string.ALERT_SENDER_LOGOUT_Title),
											rmo },
											AppState.alarmOnRemoteQuit);
						}
						break;
					case 14:
						AppState.enqueueCommand(
								"remoteBabyphone_onpause", null);
						break;
					case 15:
						AppState.enqueueCommand(
								"remoteBabyphone_onresume", null);
						break;
					case 16:
						AppState.enqueueCommand(
								"startBabyPhoneActivity", null);
						break;
					case 17:
						if (AppState.isSender)
							postMessage(
									10,
									true, false);
						else
							AppState
									.setTorchState(1);
						break;
					case 18:
						if (AppState.isSender)
							postMessage(
									10,
									false, false);
						else
							AppState
									.setTorchState(0);
						break;
					case 19:
						if (!AppState.isSender)
							AppState
									.setTorchState(-1);
						break;
					case 20:
						if (AppState.isSender)
							BabyPhone.sendTorchState();
						break;
					case 21:
						AppState.enqueueCommand(
										"sendBatteryLevelToRemoteDevice",
										null);
						break;
					case 22:
						// Requests for the last temperature or humidity are answered only by the
						// sender, and any queued value is replaced. Before the first reading, the
						// text sent is "snT_null" or "snH_null".
						if (AppState.isSender) {
							if (AppState.isSender) {
								removeQueuedMessages("snT_",
										true);
								sendRaw("snT_" + lastSentTemperature);
							}
						}
						break;
					case 23:
						if (AppState.isSender) {
							if (AppState.isSender) {
								removeQueuedMessages("snH_",
										true);
								sendRaw("snH_" + lastSentHumidity);
							}
						}
						break;
					case 24: // send the session duration in seconds
						// The duration is rounded to whole seconds, so 1499 ms gives 1 and 1500 ms
						// gives 2; the peer turns this back into a start time in its "dA_" branch.
						long now = System.currentTimeMillis();
						long elapsedSeconds = Math.round((now - sessionStart) / 1000.0d);
						removeQueuedMessages("dA_",
								true);
						sendRaw("dA_" + elapsedSeconds);
						break;
					default:
						break;
					}
				} else {
					// The text commands are checked with separate ifs, but each prefix starts
					// differently, so a message matches at most one of them.
					if (msg.startsWith("vS_")) {
						// split without -1 drops trailing empty fields, so a missing field throws
						// ArrayIndexOutOfBoundsException, which is caught below.
						String[] tokens = msg.split("_");
						if (senderLink != null) {
							senderLink.targetWidth = Integer
									.valueOf(tokens[1]);
							senderLink.targetHeight = Integer
									.valueOf(tokens[2]);
							senderLink.jpegQuality = Integer
									.valueOf(tokens[3]);
							senderLink.equalize = Integer
									.valueOf(tokens[4]) != 0;
							senderLink.frameInterval = Long
									.valueOf(tokens[5]);
							senderLink.timeout = Long
									.valueOf(tokens[6]);
							senderLink.resolutionSetting = tokens[7];
							// The deadline is set from the new timeout only while it is still
							// Long.MAX_VALUE, so later settings do not move a deadline already
							// set.
							if (senderLink.deadline == Long.MAX_VALUE)
								senderLink.deadline = System
										.currentTimeMillis()
										+ senderLink.timeout;
							senderLink.lastSendTime = 0;
						}
					}
					if (msg.startsWith("aTM_")) {
						String[] tokens = msg.split("_");
						int newMode = Integer.valueOf(tokens[1]);
						setMode(newMode);
					}
					if (msg.startsWith("aFCN_")) {
						String[] tokens = msg.split("_");
						if (audioReceiver != null) {
							int cnt = Integer.valueOf(tokens[1]);
							if (cnt >= 0)
								audioReceiver.repeatLimit = cnt;
						}
					}
					if (msg.startsWith("sVT_")) {
						String[] tokens = msg.split("_");
						try {
							// A parse failure is ignored here, while a missing destination field
							// still throws and is caught below.
							int keyid = Integer.valueOf(tokens[1]);
							startVideoReceiver(
									keyid, tokens[2]);
						} catch (NumberFormatException nfe) {
						}
					}
					if (msg.startsWith("sAT_")) {
						String[] tokens = msg.split("_");
						try {
							int keyid = Integer.valueOf(tokens[1]);
							startAudioTransmitter(
									keyid, tokens[2]);
						} catch (NumberFormatException nfe) {
						}
					}
					if (msg.startsWith("aS_") && AppState.isSender) {
						String[] tokens = msg.split("_");
						if (audioReceiver != null) {
							double additionalNoiseThreshold = Double
									.valueOf(tokens[1]);
							if (additionalNoiseThreshold < audioReceiver.silenceThreshold)
								additionalNoiseThreshold = audioReceiver.silenceThreshold;
							audioReceiver.loudThreshold = additionalNoiseThreshold;
							audioReceiver.resetPending = true;
						}
					}
					if (msg.startsWith("a_")) {
						String[] tokens = msg.split("_");
						AppState.setRecentLevel(Double
								.valueOf(tokens[1]));
					}
					if (msg.startsWith("bW_")) {
						String[] args = new String[2];
						String[] tokens = msg.split("_");
						args[0] = AppState
								.getStringResource(R.string.ALERT_BATTERY_Title);
						// The battery level arrives as a fraction, so "bW_0.15" shows 15%.
						args[1] = AppState
								.getStringResource(R.string.ALERT_BATTERY_Message_Sender_Battery)
								 + " "
								+ Math.round(Double
										.valueOf(tokens[1]) * 100)
								+ "%";
						postMessage(
								38,
								args, true);
					}
					if (msg.startsWith("b_")) {
						String[] tokens = msg.split("_");
						// Any older 27 is removed first; the "snT_" and "snH_" branches do the
						// same for 24 and 25.
						AppState.removeMessagesOfType(27);
						postMessage(
								27,
								Float.valueOf(tokens[1]), false);
					}
					if (msg.startsWith("snT_")) {
						String[] tokens = msg.split("_");
						AppState.removeMessagesOfType(24);
						postMessage(
								24,
								tokens[1], false);
					}
					if (msg.startsWith("snH_")) {
						String[] tokens = msg.split("_");
						AppState.removeMessagesOfType(25);
						postMessage(
								25,
								tokens[1], false);
					}
					if (msg.startsWith("dA_")) {
						String[] tokens = msg.split("_");
						try {
							long delta = Long.parseLong(tokens[1]);
							// The peer reports elapsed seconds, and subtracting them gives its
							// start time; for example, 90 received at time T gives T − 90000 ms.
							// reportDuration then posts both times.
							this.peerSessionStart = (System.currentTimeMillis() - delta * 1000L);
							reportDuration();
						} catch (NumberFormatException nfe) {
						}
					}
				}
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				} catch (ArrayIndexOutOfBoundsException aioe) {
					aioe.printStackTrace();
				}
				// The message is removed only if it is still first and equal to the one handled,
				// since reset may have emptied the vector or startControl replaced it in the
				// meantime.
				synchronized (this.messages) {
					if (messages.size() > 0
							&& ((String) messages.firstElement()).equals(msg))
						messages.removeElementAt(0);
				}
			} else {
				// When the queue is empty, run() polls again after 50 ms.
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts the video link to the other device.
	 *
	 * @param negotiatedMode
	 *            "multiple" or null.
	 */
	final synchronized void startVideo(String negotiatedMode) {
		// A sender without a camera replies with command 7 instead of opening a link, after
		// dropping queued copies of it.
		if (AppState.isSender && !AppState.isCameraAvailable) {
			clearPendingCommand(7);
			sendControlCommand(7, false);
		} else if (controlConnection != null && controlConnection.peerReady) {
			// This follows the same pattern as requestPlayback: a request is made only when the
			// control link's peer is ready and no usable video link exists.
			if (senderLink == null || senderLink.isDisconnected()
					|| !senderLink.peerReady) {
				stopVideo(false);
				if (AppState.isSender && controlConnection != null) {
					// senderMode is remembered so the "!4_" reply can choose streaming or
					// background mode; the "_0_" in the request marks video.
					senderMode = negotiatedMode;
					controlConnection.queueCommand(
							"4_" + AppState.deviceUID + "_0_"
									+ AppState.buildId, false, true,
							false);
				} else {
					// The receiver drops queued 1 and 2 signals, then asks the peer with 1.
					clearPendingCommand(1);
					clearPendingCommand(2);
					sendControlCommand(1, false);
				}
			}
		} else {
			// Without a ready control link, any video link is closed and the peer is notified.
			stopVideo(true);
		}
	}

	/** Creates the video link to the other device. */
	final synchronized void startVideoReceiver(int keyid,
			String destination) {
		// The old link is closed without notifying the peer. The new link is stored here but not
		// started.
		stopVideo(false);
		VideoTransmitter video = new VideoTransmitter(this,
				keyid, destination);
		senderLink = video;
		if (AppState.isSender) {
			// The sender passes the id and destination to the peer, whose run() calls this method
			// in its "sVT_" branch.
			sendRaw("sVT_" + keyid + "_" + destination);
		}
		postMessage(3, null, false);
	}

	/**
	 * Re-negotiates the controlConnection to the other device
	 *
	 * @param server
	 *            Server to connect to again.
	 */
	final void restartSession(int server) {
		// A restart is a reset that keeps running set, sends no final command, waits 200 ms and
		// reconnects. If running is already false, the session ends instead.
		reset(false, false, true, server);
	}

	/**
	 * Stops an audio stream.
	 *
	 * @param notifyPeer
	 *            Whether to send a command to stop streaming
	 */
	final synchronized void stopAudio(boolean notifyPeer) {
		if (audioConnection != null) {
			audioConnection.close();
			audioConnection = null;
			// Queued 8 and 9 signals are removed before 9 is sent, so the peer receives only this
			// stop and no earlier queued start or stop.
			if (notifyPeer) {
				clearPendingCommand(8);
				clearPendingCommand(9);
				sendControlCommand(9, false);
			}
		}
		// connecting is cleared even when no link existed, which lets run() and setMode request a
		// new link.
		connecting = false;

		// A receiver with the alarm on posts 17 on every call, whether or not a link was open.
		if (!AppState.isSender && AppState.audioTransmissionAlarm) {
			AppState.removeMessagesOfType(17);
			postMessage(17, null,
					false);
		}
	}

	/**
	 * Stops a video stream.
	 *
	 * @param notifyPeer
	 *            Whether to send a command to stop streaming
	 */
	final synchronized void stopVideo(boolean notifyPeer) {
		// The peer is notified, and 2 and 4 are posted, only when a video link existed.
		if (senderLink != null) {
			senderLink.close();
			senderLink = null;
			if (notifyPeer) {
				clearPendingCommand(1);
				clearPendingCommand(2);
				sendControlCommand(2, false);
			}
			postMessage(2, null,
					false);
			postMessage(4,
					null, false);
		}
	}
}
