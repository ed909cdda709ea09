/*
 * Checks what a phone keeps from a successful receiver login and which alert each error reply
 * raises, using a ScriptedServer that answers each command from its replies map and records what
 * it received. The phone is shared through a field so that alert() can play the login steps, poll
 * the screen and dismiss the dialog. Each alert case must end on the pick screen, because the next
 * case starts its taps from there.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login replies of the session server: what the app keeps of a success, and the alert of each error. */
@RunWith(RobolectricTestRunner.class)
public class ErrorRepliesTest {

	private Phone phone;

	@Test
	public void loginRepliesAreParsedAndEachErrorShowsItsAlert() throws Exception {
		try (ScriptedServer server = new ScriptedServer()) {
			// The permission and the "silence" mic input are set before start, so the receiver has
			// a microphone that yields only zeros and no permission dialog interrupts the script.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
			phone = new Phone().pref("serverHost", Peer.loopback());
			phone.input("mic", "silence");
			phone.start();
			phone.play("button:OK", "button:Accept");

			// a receiver joins by code: the reply gives its id, the channel, the sender's id and its key
			server.replies.put("1", "!1_1_U1_C1_S1_T1");
			phone.play("tap:buttonStartAsReceiver", "tap:buttonStartEnterSenderPassword",
					"type:editTextSenderPassword=123456", "tap:buttonStartConnectToSenderByEnteredPassword", "wait:3");
			assertEquals("main", AppState.currentViewName);
			// The server's first command is the code login, with fields split by '_': command 1,
			// an empty field, the typed code, then the build id.
			assertEquals("1__123456_" + AppState.buildId, server.commands.get(0));
			assertEquals("U1", AppState.deviceUID);
			assertEquals("T1", AppState.tan);
			assertEquals("S1", AppState.lastSenderDeviceUID);
			phone.endSession();

			// later logins name that sender, with the key, and the build in the last field
			server.replies.put("2", "!2_0_3");
			alert(new String[] { "tap:buttonStartAsReceiver", "tap:buttonStartConnectToLatestSender" },
					R.string.ALERT_SENDER_OFFLINE_Message);
			assertTrue(server.commands.toString(), server.commands.contains("2_U1_S1_T1_" + AppState.buildId));

			server.replies.put("2", "!2_0_1");
			alert(new String[] { "tap:buttonStartAsReceiver", "tap:buttonStartConnectToLatestSender" },
					R.string.ALERT_RE_PAIR_Message);
			assertNull("a receiver told to pair again forgets its sender", AppState.lastSenderDeviceUID);

			String[] sender = { "tap:buttonStartAsSender", "tap:buttonStartAddNewTrustedReceiver",
					"tap:buttonStartAddTrustedReceiverPermanently" };
			server.replies.put("0", "!0_0_1");
			alert(sender, R.string.ALERT_TAN_INVALID_Title);
			assertEquals("a device with an invalid key asks for a new id", "", AppState.deviceUID);

			server.replies.put("0", "!0_0_42");
			alert(sender, R.string.ALERT_FATAL_SERVER_CONNECTION_ERROR_Message);
		}
	}

	/** Plays a login, waits for the alert with that text, and closes it; the app is back on the start screen. */
	private void alert(String[] actions, int text) throws Exception {
		// The screen dump shows newlines escaped, and a format string is cut at its first '%' so
		// only its literal prefix is matched; e.g. "A\nB %s" becomes "A\\nB ".
		String expected = phone.activity().getString(text).replace("\n", "\\n");
		if (expected.contains("%"))
			expected = expected.substring(0, expected.indexOf('%'));
		String screen = phone.play(actions);
		// The reply arrives asynchronously, so the screen is polled up to 40 times at 0.5 s, about
		// 20 s in all.
		for (int i = 0; i < 40 && !screen.contains(expected); i++)
			screen = phone.play("wait:0.5");
		assertTrue(screen, screen.contains(expected));
		phone.play("button:" + phone.activity().getString(R.string.ALERTDIALOG_OK));
		assertEquals("pick_sender_receiver", AppState.currentViewName);
	}
}
