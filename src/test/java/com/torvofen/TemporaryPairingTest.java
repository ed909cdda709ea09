/*
 * Pairs a Peer receiver with a Phone sender through the temporary option, lets it send "#12" and
 * close, then ends the session. A quick start afterwards must fail with an error dialog and must
 * not reach the main view.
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
public class TemporaryPairingTest {

	@Test
	public void aTemporaryReceiverJoinsOnceAndLeavesNoTrust() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback()).start();
			sender.play("button:OK", "button:Accept", "tap:buttonStartAsSender", "tap:buttonStartAddNewTrustedReceiver");
			String screen = sender.play("tap:buttonStartAddTrustedReceiverTemporarily", "wait:2");
			try (Peer receiver = new Peer()) {
				assertEquals("1", receiver.loginReceiverByCode(Peer.codeOn(screen))[1]);
				receiver.send("#12");
				// Two seconds for the sender to handle the receiver's message before the peer
				// closes.
				sender.perform("wait:2");
			}
			String exit = sender.endSession();
			assertEquals(exit, "pick_sender_receiver", AppState.currentViewName);
			String quick = sender.play("tap:buttonQuickStart", "wait:3");
			assertFalse(quick, "main".equals(AppState.currentViewName));
			assertTrue("the server refuses a sender with no trusted receiver", quick.contains("DialogTitle \"Error\""));
		}
	}
}
