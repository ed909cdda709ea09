/*
 * The receiver first pairs permanently by typing the sender's password, then ends its session.
 * When a new sender logs in again with the same login, the receiver's "connect to latest sender"
 * must reach the main view and the sender must see it ready.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaterSessionsReceiverTest {

	@Test
	public void afterAPermanentPairingTheReceiverConnectsToTheLatestSender() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone receiver = new Phone().pref("serverHost", Peer.loopback()).start();
			String[] login;
			try (Peer sender = new Peer()) {
				login = sender.loginSenderAddingReceiver();
				// login[4] is the password the receiver types to pair with the first sender.
				receiver.play("button:OK", "button:Accept", "tap:buttonStartAsReceiver", "tap:buttonStartEnterSenderPassword",
						"type:editTextSenderPassword=" + login[4], "tap:buttonStartConnectToSenderByEnteredPassword", "wait:3");
				assertEquals("main", AppState.currentViewName);
			}
			receiver.endSession();
			try (Peer sender = new Peer()) {
				// The second login must report "1" in field 1 before the receiver tries to
				// connect.
				assertEquals("1", sender.loginSenderAgain(login, false)[1]);
				receiver.play("tap:buttonStartAsReceiver", "tap:buttonStartConnectToLatestSender", "wait:3");
				assertEquals("main", AppState.currentViewName);
				assertTrue(sender.awaitReady(receiver));
			}
		}
	}
}
