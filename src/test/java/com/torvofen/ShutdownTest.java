/*
 * Starts a sender session with a Peer receiver, then delivers the system shutdown broadcast to the
 * Phone. The receiver must get "#12", the app must leave its main session, and after a second
 * notification 1 must be gone.
 */
package com.torvofen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShutdownTest {

	@Test
	public void powerOffEndsTheSession() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer receiver = new Peer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback()).start();
			sender.play("button:OK", "button:Accept");
			receiver.loginReceiverByCode(NotifySteps.senderSession(sender));
			assertTrue(receiver.awaitReady(sender));
			assertTrue(AppState.isInMainSession);

			sender.perform("broadcast:android.intent.action.ACTION_SHUTDOWN");
			assertNotNull("the receiver is told the sender logged out", receiver.data("#12", 10));
			assertFalse(AppState.isInMainSession);
			// The second's wait lets the notification be removed before it is checked.
			sender.perform("wait:1");
			assertNull(NotifySteps.notification(1));
		}
	}
}
