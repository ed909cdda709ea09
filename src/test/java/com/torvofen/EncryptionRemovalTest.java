/*
 * Sets up a permanent trusted receiver on a sender, turns on encryption and checks that a key is
 * stored. It then chooses "Do not use encryption" and checks that the restart notice shows and the
 * stored key leaves the preferences. Each step is polled in 0.25 s waits at most 40 times, about
 * 10 s, because storing and removing the key can finish after the button action returns.
 */
package com.torvofen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EncryptionRemovalTest {

	@Test
	public void removingEncryptionShowsTheRestartNoticeAndDropsTheKey() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone phone = new Phone().pref("serverHost", Peer.loopback()).start();
			phone.play("button:OK", "button:Accept", "tap:buttonStartAsSender", "tap:buttonStartAddNewTrustedReceiver",
					"tap:buttonStartAddTrustedReceiverPermanently", "tap:viewEndToEndEncryptionStatus",
					"button:OK, activate encryption", "type:=secret123", "button:OK, activate encryption");
			for (int i = 0; i < 40 && EncryptionChangePasswordTest.storedKey() == null; i++)
				phone.perform("wait:0.25");
			assertNotNull(EncryptionChangePasswordTest.storedKey());

			phone.play("tap:viewEndToEndEncryptionStatus", "button:Do not use encryption");
			// Waits for the notice before the screen is taken, so the dump includes it.
			for (int i = 0; i < 40 && !phone.shows("Encryption was removed. Please restart the session."); i++)
				phone.perform("wait:0.25");
			String screen = phone.screen("removed");
			assertTrue(screen, screen.contains("End-to-end encryption"));
			assertTrue(screen, phone.shows("Encryption was removed. Please restart the session."));
			// The key's removal is polled on its own, as it need not be finished when the notice
			// shows.
			for (int i = 0; i < 40 && EncryptionChangePasswordTest.storedKey() != null; i++)
				phone.perform("wait:0.25");
			assertNull(EncryptionChangePasswordTest.storedKey());
		}
	}
}
