/*
 * Grants post-notifications and notification-policy access before the app starts, then runs a
 * sender session and reads the notification drawer. Only entries for what is still missing appear.
 * The overlay entry returns after a denial. The waiting-for-receiver entry leaves when a Peer
 * receiver logs in with the session code. Once overlay is allowed, nothing is left and the drawer
 * toggle is hidden.
 */
package com.torvofen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StandInServer;

/** An entry shows only while its permission is missing, comes back when refused, and goes when it is granted. */
@RunWith(RobolectricTestRunner.class)
public class DrawerRulesTest {

	@Test
	public void entriesShowOnlyWhileMissing() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Both grants come before the session, so their drawer entries must never appear.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
		try (StandInServer server = Peer.startServer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback()).start();
			sender.play("button:OK", "button:Accept");
			String code = NotifySteps.senderSession(sender);
			// The toggle is tapped only when the drawer is not already showing.
			if (!NotificationDrawer.isShowing())
				sender.perform("tap:notificationDrawerToggle");
			String drawer = sender.screen("drawer");
			assertTrue(drawer, drawer.contains("#notificationDrawerMsgWaitingForReceiverAddNewReceiver"));
			assertTrue(drawer, drawer.contains("#notificationDrawerMsgPermissionRequestSystemAlertWindow"));
			// The screen text is searched for parts of entry ids, so neither name may appear
			// anywhere in it.
			assertFalse("granted before", drawer.contains("PostNotifications") || drawer.contains("NotificationPolicyAccessRequest"));

			// refused: the entry comes back
			drawer = sender.play("tap:notificationDrawerMsgPermissionRequestSystemAlertWindow", "deny:SYSTEM_ALERT_WINDOW");
			assertTrue(drawer, drawer.contains("#notificationDrawerMsgPermissionRequestSystemAlertWindow"));

			// a receiver comes: "waiting for receiver" goes
			try (Peer receiver = new Peer()) {
				// The code returned by senderSession lets the peer log in as this sender's
				// receiver.
				receiver.loginReceiverByCode(code);
				// Waits up to 20 s for the waiting text to leave the screen.
				assertTrue(NotifySteps.await(sender, 20, () -> !sender.shows("Waiting for a receiver")));
				assertTrue(sender.shows("Allow display over other apps"));

				// granted: nothing is left, and the drawer's button goes
				sender.play("tap:notificationDrawerMsgPermissionRequestSystemAlertWindow", "allow:SYSTEM_ALERT_WINDOW");
				// With no entry left, the toggle view is no longer shown.
				assertFalse(sender.view("notificationDrawerToggle").isShown());
			}
		}
	}
}
