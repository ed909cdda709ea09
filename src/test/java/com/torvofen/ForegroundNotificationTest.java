/*
 * Checks that notification 1 is absent before a sender session. While NotifySteps.senderSession
 * holds the session, it must appear on the main foreground-service channel with the running text,
 * and it must be gone after endSession.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForegroundNotificationTest {

	@Test
	public void theForegroundNotificationShowsWhileTheSessionRuns() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback()).start();
			sender.play("button:OK", "button:Accept");
			// This is checked after the first-start dialogs are closed, so a notification found
			// later can only come from the session.
			assertNull(NotifySteps.notification(1));
			NotifySteps.senderSession(sender);
			Notification running = NotifySteps.notification(1);
			assertNotNull(running);
			assertEquals("com.torvofen.notificationchannels.main_foreground_service", running.getChannelId());
			assertEquals("TorvoFen is running", String.valueOf(running.extras.getCharSequence(Notification.EXTRA_TEXT)));
			sender.endSession();
			assertNull(NotifySteps.notification(1));
		}
	}
}
