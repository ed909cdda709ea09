/*
 * Joins a phone as receiver and answers its request for the sender's session time with a count of
 * seconds, then checks both timer lines. awaitTimer is also used by the sender-side timer test.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/** The receiver's timers: its own session time, and the sender's, which it asks the sender for. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTimersTest {

	@Test
	public void receiverShowsLocalAndRemoteSessionTime() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer sender = new Peer()) {
			Phone receiver = new Phone().pref("serverHost", Peer.loopback()).start();
			Peer.joinAsReceiver(receiver, sender);
			assertNotNull("the receiver asks for the sender's session time", sender.data("#24", 10));
			// the sender's session runs for 1 h 2 min 5 s
			sender.send("dA_3725");
			awaitTimer(receiver, "timerLayoutReceiverTextRemote", "01:02 | Baby");
			awaitTimer(receiver, "timerLayoutReceiverTextLocal", "00:00 | Parents");

			// a later answer moves the sender's start
			sender.send("dA_7265");
			awaitTimer(receiver, "timerLayoutReceiverTextRemote", "02:01 | Baby");
		}
	}

	/** Waits until the timer view's text line shows this. */
	static void awaitTimer(Phone phone, String id, String text) throws Exception {
		for (int i = 0; i < 30 && !text.equals(timer(phone, id)); i++)
			phone.perform("wait:0.5");
		// The failure message is the view's screen dump, so a mismatch shows what the view holds.
		assertEquals(phone.screen(id), text, timer(phone, id));
	}

	/**
	 * The timer text is the first child of the timer layout.
	 */
	private static String timer(Phone phone, String id) {
		return String.valueOf(Phone.textOf(((ViewGroup) phone.view(id)).getChildAt(0)));
	}
}
