/*
 * Joins a phone as receiver and has the Peer sender send "#12". It then polls the screen for up to
 * 20 half-second rounds until the quoted logout alert text appears.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SenderQuitsTest {

	@Test
	public void theReceiverGetsTheSenderLogoutAlert() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone receiver = new Phone().pref("serverHost", Peer.loopback()).start();
			try (Peer sender = new Peer()) {
				Peer.joinAsReceiver(receiver, sender);
				assertEquals("main", AppState.currentViewName);
				sender.send("#12");
				// Starts empty so the loop plays at least one wait before the first check.
				String screen = "";
				for (int i = 0; i < 20 && !screen.contains("\"Sender logged out\""); i++)
					screen = receiver.play("wait:0.5");
				assertTrue(screen, screen.contains("\"Sender logged out\""));
			}
		}
	}
}
