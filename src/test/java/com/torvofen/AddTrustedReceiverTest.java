/*
 * Checks pairing end to end through the local server. A started Phone becomes a sender and shows a
 * code. A Peer acting as receiver sends that code in a "1__" command and must get a reply starting
 * "!1_1_". The test then waits until the receiver's peerReady flag is set and the sender sends it
 * data beginning with "#".
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddTrustedReceiverTest {

	@Test
	public void senderShowsCodeAndReceiverWithThatCodeJoins() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback()).start();
			sender.play("button:OK", "button:Accept", "tap:buttonStartAsSender", "tap:buttonStartAddNewTrustedReceiver");
			String screen = sender.play("tap:buttonStartAddTrustedReceiverPermanently", "wait:2");
			assertEquals("main", AppState.currentViewName);
			String code = Peer.codeOn(screen);
			assertNotNull(screen, code);
			assertTrue("every session is a trial session", screen.contains("\"Trial session\""));

			try (Peer receiver = new Peer()) {
				receiver.command("1__" + code + "_5.6");
				String reply = receiver.reply("!1_", 10);
				assertNotNull(reply);
				assertTrue(reply, reply.startsWith("!1_1_"));
				// Polls the receiver's peerReady flag while advancing the sender phone half a
				// second per step, for at most 40 steps (20 s).
				for (int i = 0; i < 40 && !receiver.peerReady; i++)
					sender.perform("wait:0.5");
				assertTrue("the sender's link answers the receiver's ready probe", receiver.peerReady);
				assertNotNull("the sender talks to the receiver", receiver.data("#", 10));
			}
		}
	}
}
