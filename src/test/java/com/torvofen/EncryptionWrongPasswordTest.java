package com.torvofen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EncryptionWrongPasswordTest {

	/**
	 * Plays a sender that encrypts. When the server closes its link (it does so when the receiver's
	 * session starts again), it logs in again at once, on a link opened beforehand.
	 */
	static final class Sender implements AutoCloseable {
		volatile Peer link;
		private volatile Peer spare;
		private volatile boolean closed;
		final String code;

		Sender() throws Exception {
			link = new Peer();
			link.command("0__1_1__5.6");
			String[] f = link.reply("!0_1_", 20).split("_");
			code = f[4];
			String login = "0_" + f[2] + "_0_0_" + f[6] + "_5.6";
			spare = new Peer();
			Thread watch = new Thread(() -> {
				try {
					while (!closed) {
						if (link.isClosed()) {
							spare.command(login);
							link = spare;
							spare = new Peer();
						}
						Thread.sleep(2);
					}
				} catch (Exception e) {
					// the test ended
				}
			});
			watch.setDaemon(true);
			watch.start();
		}

		/** Sends BODY (type 10) now and then until the receiver shows TEXT; returns the screen. */
		String sendUntil(Phone phone, byte[] body, String text) throws Exception {
			for (int i = 0; i < 240 && !phone.shows(text); i++) {
				Peer l = link;
				if (l.peerReady && i % 4 == 0) {
					try {
						l.sendFrame(10, body);
					} catch (IOException e) {
						// the link closed meanwhile
					}
				}
				phone.perform("wait:0.25");
			}
			String screen = phone.screen(text);
			assertTrue(screen, phone.shows(text));
			return screen;
		}

		@Override
		public void close() throws IOException {
			closed = true;
			link.close();
			spare.close();
		}
	}

	@Test
	public void wrongPasswordGetsItsAlertAndNothingIsDecrypted() throws Exception {
		// the sender's "no camera found" command, sealed with the sender's password, by the app's own
		// code before this device has a key
		crypto.EncryptionKeys.setPassword("secret123");
		byte[] noCamera = Sealed.seal("#6");
		crypto.EncryptionKeys.setKey(null);
		try (StandInServer server = Peer.startServer(); Sender sender = new Sender()) {
			Phone phone = new Phone().pref("serverHost", Peer.loopback()).start();
			phone.play("button:OK", "button:Accept", "tap:buttonStartAsReceiver", "tap:buttonStartEnterSenderPassword",
					"type:editTextSenderPassword=" + sender.code, "tap:buttonStartConnectToSenderByEnteredPassword");
			String screen = sender.sendUntil(phone, noCamera, "A password is required.");
			assertFalse(screen, screen.contains("The password is wrong."));

			phone.play("button:OK, activate encryption", "type:=wrongpass1", "button:OK, activate encryption");
			screen = sender.sendUntil(phone, noCamera, "The password is wrong.");
			assertFalse("nothing was decrypted", screen.contains("No camera was found on the sender."));

			// with the sender's password the same frame opens, and the receiver's own frames are sealed
			phone.play("button:OK, activate encryption", "type:=secret123", "button:OK, activate encryption");
			screen = sender.sendUntil(phone, noCamera, "No camera was found on the sender.");
			assertFalse(screen, screen.contains("The password is wrong."));
			Sealed.await(phone, sender.link, "#");
		}
	}
}
