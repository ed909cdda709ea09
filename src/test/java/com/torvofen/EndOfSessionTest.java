/*
 * Runs a sender phone against a StandInServer and a scripted receiver Peer. The sender pairs the
 * receiver by the code shown on its screen, and a toast must appear when the receiver sends its
 * message. Once the server is closed, the sender must show "Connection lost" within about thirty
 * seconds of half-second waits.
 */
package com.torvofen;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EndOfSessionTest {

	@Test
	public void theSenderSeesTheReceiverLogOutThenTheLostServerRaisesTheAlarm() throws Exception {
		StandInServer server = Peer.startServer();
		try {
			Phone sender = new Phone().pref("serverHost", Peer.loopback())
					.pref("brokenConnectionNotificationExtraTimeInSecondsString", "\"0").start();
			sender.play("button:OK", "button:Accept", "tap:buttonStartAsSender", "tap:buttonStartAddNewTrustedReceiver");
			String screen = sender.play("tap:buttonStartAddTrustedReceiverPermanently", "wait:2");
			try (Peer receiver = new Peer()) {
				receiver.loginReceiverByCode(Peer.codeOn(screen));
				assertTrue(receiver.awaitReady(sender));
				receiver.send("#12");
				String loggedOut = sender.play("wait:2");
				assertTrue(loggedOut, loggedOut.contains("[toast] " + AppState.appContext.getString(R.string.TOAST_RECEIVER_LOGGED_OUT)));
			}
			// The server is closed here to cut the sender's link. The finally block closes it
			// again, so it is also stopped when an earlier assertion fails.
			server.close();
			String lost = "";
			for (int i = 0; i < 60 && !lost.contains("\"Connection lost\""); i++)
				lost = sender.play("wait:0.5");
			assertTrue(lost, lost.contains("\"Connection lost\""));
		} finally {
			server.close();
		}
	}
}
