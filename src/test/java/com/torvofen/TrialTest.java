package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {

	@Test
	public void aTrialSessionEndsOnBothDevicesAndTheNextWaits() throws Exception {
		// a trial of 12 s, then a wait of 7.2 s
		try (StandInServer server = Peer.startServer().trial(0.2, 0.002)) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback()).start();
			sender.play("button:OK", "button:Accept", "tap:buttonStartAsSender", "tap:buttonStartAddNewTrustedReceiver");
			String screen = sender.play("tap:buttonStartAddTrustedReceiverPermanently", "wait:2");
			try (Peer receiver = new Peer()) {
				receiver.loginReceiverByCode(Peer.codeOn(screen));
				assertTrue(receiver.awaitReady(sender));
				// Up to 20 s for the reply, more than the 12 s trial.
				assertEquals("!91_-2", receiver.reply("!91_", 20));
			}
			assertTrue(sender.play("until:Your_trial_has_expired.").contains("\"Trial expired\""));
			screen = sender.play("button:OK", "tap:buttonQuickStart", "until:Please_wait");
			assertTrue(screen, screen.contains("\"Please wait 1 hours before the next trial session.\""));
			// Nine seconds is more than the 7.2 s wait, so the next quick start is allowed.
			sender.play("button:OK", "wait:9", "tap:buttonQuickStart", "wait:3");
			assertEquals("after the wait a new trial starts", "main", AppState.currentViewName);
		}
	}
}
