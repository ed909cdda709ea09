/*
 * Runs the phone as sender with a Peer joined as receiver and checks its local timer line. It then
 * asks for the session time twice, three seconds apart, through the "#24" request.
 */
package com.torvofen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/** The sender's timer shows its session time, which it also tells the receiver. */
@RunWith(RobolectricTestRunner.class)
public class SenderTimerTest {

	@Test
	public void senderShowsAndReportsSessionTime() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback());
			try (Peer receiver = SensorChoiceTest.joinAsReceiver(sender.start())) {
				ReceiverTimersTest.awaitTimer(sender, "timerLayoutSenderTextLocal", "00:00 | Baby");
				long first = sessionSeconds(receiver);
				sender.perform("wait:3");
				long later = sessionSeconds(receiver);
				// Three seconds of phone time must add at least 2 s, which allows for rounding to
				// whole seconds, and at most 30 s.
				assertTrue("the session time counts on: " + first + " then " + later, later >= first + 2 && later <= first + 30);
			}
		}
	}

	/** The session time in seconds that the sender tells the receiver when asked (#24). */
	private static long sessionSeconds(Peer receiver) throws Exception {
		receiver.send("#24");
		Peer.Frame time = receiver.data("dA_", 10);
		assertNotNull("the sender tells its session time", time);
		// The text after the three-character "dA_" prefix is the count of seconds.
		return Long.parseLong(time.text().substring(3));
	}
}
