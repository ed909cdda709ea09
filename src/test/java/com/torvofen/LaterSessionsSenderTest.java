/*
 * The sender adds a trusted receiver permanently by showing a code, ends the session, and must
 * then offer quick start. After quick start, a new receiver sends the "connect to latest sender"
 * command built from the first pairing's fields, and the sender must accept it and see that
 * receiver ready.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaterSessionsSenderTest {

	@Test
	public void afterAPermanentPairingQuickStartAndTheTrustedReceiverJoinWithoutACode() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback()).start();
			sender.play("button:OK", "button:Accept", "tap:buttonStartAsSender", "tap:buttonStartAddNewTrustedReceiver");
			// The pairing code is read from this screen text.
			String screen = sender.play("tap:buttonStartAddTrustedReceiverPermanently", "wait:2");
			String[] paired;
			try (Peer receiver = new Peer()) {
				// Fields 2, 4 and 5 of this reply are reused below to build the later connect
				// command.
				paired = receiver.loginReceiverByCode(Peer.codeOn(screen));
				assertEquals("1", paired[1]);
				receiver.send("#12");
				sender.perform("wait:2");
			}
			String menu = sender.endSession();
			// The menu text is the assertion message, so a failure shows what the menu offered.
			assertTrue(menu, menu.contains("#buttonQuickStart"));

			sender.play("tap:buttonQuickStart", "wait:3");
			assertEquals("main", AppState.currentViewName);
			try (Peer receiver = new Peer()) {
				// the receiver's "connect to latest sender": 2_<uid>_<sender uid>_<tan>_<build>
				receiver.command("2_" + paired[2] + "_" + paired[4] + "_" + paired[5] + "_5.6");
				assertTrue(receiver.reply("!2_", 10).startsWith("!2_1_"));
				assertTrue(receiver.awaitReady(sender));
			}
		}
	}
}
