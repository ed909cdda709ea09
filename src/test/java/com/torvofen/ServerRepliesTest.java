/*
 * Uses a ScriptedServer whose replies map answers sender logins under "0" and receiver logins
 * under "1", as the pairs below show, and drives one Phone through repeated logins. Each entry is
 * replaced before the next login. login plays the start buttons and polls the screen dump until
 * the expected dialog title appears. It then checks the message and one button, and taps a button
 * to close. Expected texts are taken from the app's own string resources.
 */
package com.torvofen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence replies the stand-in never sends, each answering a login, and the dialog each one shows. */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {

	/**
	 * Taps from the start screen through adding a trusted receiver permanently, which logs in as
	 * sender.
	 */
	private static final String[] SENDER = { "tap:buttonStartAsSender", "tap:buttonStartAddNewTrustedReceiver",
			"tap:buttonStartAddTrustedReceiverPermanently" };
	/**
	 * Logs in as receiver with the typed password 123456.
	 */
	private static final String[] RECEIVER = { "tap:buttonStartAsReceiver", "tap:buttonStartEnterSenderPassword",
			"type:editTextSenderPassword=123456", "tap:buttonStartConnectToSenderByEnteredPassword" };

	private Phone phone;

	@Test
	public void eachReplyShowsItsDialog() throws Exception {
		try (ScriptedServer server = new ScriptedServer()) {
			// a sender with a microphone it may use
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
			phone = new Phone().pref("serverHost", Peer.loopback());
			phone.input("mic", "silence");
			phone.start();
			phone.play("button:OK", "button:Accept");
			String ok = s(R.string.ALERTDIALOG_OK), licenceManager = s(R.string.PSR_License_Manager);

			server.replies.put("0", "!0_0_3_7"); // trial: wait 7 hours before the next session
			// The "_xyz_" placeholder in the message is filled with the hours from the reply, 7
			// here.
			login(SENDER, s(R.string.ALERT_TRIAL_LICENSE_WAIT_BEFORE_NEXT_SESSION_Title),
					s(R.string.ALERT_TRIAL_LICENSE_WAIT_BEFORE_NEXT_SESSION_Message).replaceAll("_xyz_", "7"), licenceManager, ok);

			server.replies.put("0", "!91_-2"); // the trial expired
			login(SENDER, s(R.string.ALERT_TRIAL_LICENSE_EXPIRED_Title), s(R.string.ALERT_TRIAL_LICENSE_EXPIRED_Message),
					licenceManager, ok);

			server.replies.put("1", "!91_100"); // the sender's licence expired, as the receiver learns it
			login(RECEIVER, s(R.string.ALERT_LICENSE_EXPIRED_Title), s(R.string.ALERT_LICENSE_EXPIRED_Sender_Message), ok, ok);

			server.replies.put("0", "!90_"); // another sender uses the same licence
			login(SENDER, s(R.string.ALERT_OTHER_SENDER_SAME_LICENSE_CONNECTED_Title),
					s(R.string.ALERT_OTHER_SENDER_SAME_LICENSE_CONNECTED_Message), ok, ok);

			server.replies.put("1", "!98_"); // version mismatch
			// This message and the next take format arguments, so the expected text is built with
			// getString and those arguments.
			login(RECEIVER, s(R.string.ALERT_VERSION_MISMATCH_Title),
					phone.activity().getString(R.string.ALERT_VERSION_MISMATCH_Message, s(R.string.app_name)),
					s(R.string.ALERTDIALOG_Open_Web_Page), s(R.string.ALERTDIALOG_Close));

			server.replies.put("1", "!99_9.9"); // update required
			// No close button is given, so the update dialog is left open as the last step.
			login(RECEIVER, s(R.string.ALERT_UPDATE_REQUIRED_Title),
					phone.activity().getString(R.string.ALERT_UPDATE_REQUIRED_Message, "9.9", AppState.buildId),
					s(R.string.ALERT_UPDATE_REQUIRED_Update_Now), null);
		}
	}

	/** Logs in, waits for the dialog, checks its title, message and a button, and closes it with another. */
	private void login(String[] actions, String title, String message, String button, String close) throws Exception {
		String screen = phone.play(actions);
		// Up to 40 half-second waits for the title; the dump puts titles and button labels in
		// quotes, hence the quoted match.
		for (int i = 0; i < 40 && !screen.contains("DialogTitle \"" + title + "\""); i++)
			screen = phone.play("wait:0.5");
		assertTrue(screen, screen.contains("DialogTitle \"" + title + "\""));
		// The dump writes line breaks as a backslash followed by n, so the message is escaped the
		// same way.
		assertTrue(screen, screen.contains(message.replace("\n", "\\n")));
		assertTrue(screen, screen.contains("Button \"" + button + "\""));
		if (close != null)
			phone.perform("button:" + close);
	}

	/**
	 * Reads from the running activity, so it needs phone.start() first.
	 */
	private String s(int id) {
		return phone.activity().getString(id);
	}
}
