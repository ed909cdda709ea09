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
				receiver.play("button:OK", "button:Accept", "tap:buttonStartAsReceiver", "tap:buttonStartEnterSenderPassword",
						"type:editTextSenderPassword=" + login[4], "tap:buttonStartConnectToSenderByEnteredPassword", "wait:3");
				assertEquals("main", AppState.currentViewName);
			}
			receiver.endSession();
			try (Peer sender = new Peer()) {
				// the sender's "allow trusted receiver only": 0_<uid>_0_0_<tan>_<build>
				sender.command("0_" + login[2] + "_0_0_" + login[6] + "_5.6");
				assertTrue(sender.reply("!0_", 10).startsWith("!0_1_"));
				receiver.play("tap:buttonStartAsReceiver", "tap:buttonStartConnectToLatestSender", "wait:3");
				assertEquals("main", AppState.currentViewName);
				assertTrue(sender.awaitReady(receiver));
			}
		}
	}
}
