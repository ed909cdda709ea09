/*
 * Joins a phone as receiver, closes the sender and ends the session, which leaves quick start on
 * the menu. It then removes the devices through the miscellaneous menu and checks the success
 * message and that the quick-start button is gone.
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
public class RemoveTrustedDevicesTest {

	@Test
	public void removingTrustedDevicesShowsSuccessAndQuickStartGoes() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone receiver = new Phone().pref("serverHost", Peer.loopback()).start();
			try (Peer sender = new Peer()) {
				Peer.joinAsReceiver(receiver, sender);
				assertEquals("main", AppState.currentViewName);
			}
			// The sender Peer is already closed here; the returned screen dump is checked for the
			// menu's quick-start button.
			String menu = receiver.endSession();
			assertTrue(menu, menu.contains("#buttonQuickStart"));

			String removed = receiver.play("tap:buttonNoQuickStartSelectStartMode", "tap:buttonMiscellaneous",
					"tap:buttonRemoveTrustedSenderAndReceiver", "wait:3");
			assertTrue(removed, removed.contains(AppState.appContext.getString(R.string.ALERT_REMOVE_TRUSTED_SUCCESSFUL_Message)));
			String after = receiver.play("button:OK", "back", "wait:1");
			assertFalse(after, after.contains("#buttonQuickStart"));
		}
	}
}
