/*
 * Walks through a sender's drawer entries one by one. Each permission entry starts its system
 * request, the matching allow action grants it, and tapping the toggle opens the drawer again for
 * the next entry. At the end only the waiting-for-receiver entry remains, and tapping it switches
 * the app to the add-receiver view.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	/**
	 * Describes the most recently started intent as its action followed by its extras. This lets
	 * the runtime permission be matched by name in the extras and the settings screens by action.
	 * An empty list makes get throw.
	 */
	private static String lastStarted(Phone phone) {
		Intent intent = phone.started.get(phone.started.size() - 1);
		return intent.getAction() + " " + intent.getExtras();
	}

	@Test
	public void eachEntryOpensItsRequestAndGoesOnceGranted() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback()).start();
			sender.play("button:OK", "button:Accept");
			NotifySteps.senderSession(sender);
			if (!NotificationDrawer.isShowing())
				sender.perform("tap:notificationDrawerToggle");
			String drawer = sender.screen("drawer");
			for (String entry : new String[] { "NotificationPolicyAccessRequest", "WaitingForReceiverAddNewReceiver",
					"PermissionRequestPostNotifications", "PermissionRequestSystemAlertWindow" })
				assertTrue(drawer, drawer.contains("#notificationDrawerMsg" + entry));

			sender.perform("tap:notificationDrawerMsgPermissionRequestPostNotifications");
			// The runtime permission request is recognised by the permission name in its extras.
			assertTrue(lastStarted(sender).contains("android.permission.POST_NOTIFICATIONS"));
			sender.perform("allow:POST_NOTIFICATIONS");
			// The drawer is opened again from its toggle before the next entry is tapped.
			sender.perform("tap:notificationDrawerToggle");
			sender.perform("tap:notificationDrawerMsgNotificationPolicyAccessRequest");
			assertTrue(lastStarted(sender).startsWith("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"));
			sender.perform("allow:ACCESS_NOTIFICATION_POLICY");
			sender.perform("tap:notificationDrawerToggle");
			sender.perform("tap:notificationDrawerMsgPermissionRequestSystemAlertWindow");
			assertTrue(lastStarted(sender).startsWith("android.settings.action.MANAGE_OVERLAY_PERMISSION"));
			sender.perform("allow:SYSTEM_ALERT_WINDOW");

			drawer = sender.play("tap:notificationDrawerToggle");
			assertTrue(drawer, drawer.contains("#notificationDrawerMsgWaitingForReceiverAddNewReceiver"));
			// These prefixes match any permission or notification-policy entry that might be left.
			assertFalse(drawer, drawer.contains("#notificationDrawerMsgPermissionRequest") || drawer.contains("#notificationDrawerMsgNotificationPolicy"));
			sender.perform("tap:notificationDrawerMsgWaitingForReceiverAddNewReceiver");
			// The view switched to is recorded in AppState.currentViewName.
			assertEquals("start_as_sender_add_receiver", AppState.currentViewName);
		}
	}
}
