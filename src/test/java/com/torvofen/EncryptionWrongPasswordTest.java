/*
 * Checks the receiver's password prompts for a sealed sender frame. Without a key the receiver
 * asks for a password. With a wrong password it says so and shows nothing from the frame. With the
 * sender's password the frame opens and shows its no-camera message, and the receiver's own frames
 * come out sealed. sendUntil keeps resending the same sealed frame while it polls the screen,
 * because each new password restarts the receiver's session.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EncryptionWrongPasswordTest {

	/** Sends BODY (type 10) now and then until the receiver shows TEXT; returns the screen. */
	static String sendUntil(Phone phone, Peer sender, byte[] body, String text) throws Exception {
		// Up to 240 waits of 0.25 s, 60 s in all; the frame is resent every fourth round, about
		// once a second.
		for (int i = 0; i < 240 && !phone.shows(text); i++) {
			if (i % 4 == 0)
				sender.sendFrame(10, body);
			phone.perform("wait:0.25");
		}
		String screen = phone.screen(text);
		assertTrue(screen, phone.shows(text));
		return screen;
	}

	@Test
	public void wrongPasswordGetsItsAlertAndNothingIsDecrypted() throws Exception {
		// the sender's "no camera found" command, sealed with the sender's password, by the app's own
		// code before this device has a key
		crypto.EncryptionKeys.setPassword("secret123");
		byte[] noCamera = Sealed.seal("#6");
		// Clearing the key after sealing leaves this device without a key when the receiver joins.
		crypto.EncryptionKeys.setKey(null);
		try (StandInServer server = Peer.startServer(); Peer sender = new Peer()) {
			Phone phone = new Phone();
			Peer.joinAsReceiver(phone, sender);
			String screen = sendUntil(phone, sender, noCamera, "A password is required.");
			assertFalse(screen, screen.contains("The password is wrong."));

			// each password restarts the receiver's session, which joins the same sender link again
			phone.play("button:OK, activate encryption", "type:=wrongpass1", "button:OK, activate encryption");
			screen = sendUntil(phone, sender, noCamera, "The password is wrong.");
			assertFalse("nothing was decrypted", screen.contains("No camera was found on the sender."));

			// with the sender's password the same frame opens, and the receiver's own frames are sealed
			phone.play("button:OK, activate encryption", "type:=secret123", "button:OK, activate encryption");
			screen = sendUntil(phone, sender, noCamera, "No camera was found on the sender.");
			assertFalse(screen, screen.contains("The password is wrong."));
			// Drains frames until none arrives for 0.5 s.
			while (sender.data("", 0.5) != null) {
				// the receiver's frames from before it had the key
			}
			// The next frame from the receiver must open under the key and start with "#".
			Sealed.await(phone, sender, "#");
			// After 12 s the sender link must still be open and the main view still shown.
			phone.perform("wait:12");
			assertFalse("the sender's link stayed open", sender.isClosed());
			assertEquals("main", AppState.currentViewName);
		}
	}
}
