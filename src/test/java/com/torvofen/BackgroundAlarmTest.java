/*
 * Two checks on alerts while the activity is in the background. After going home, a "#12" message
 * from the sender Peer must become notification id 2 without the "Sender logged out" dialog
 * showing, and reopening the app must remove the notification and show that dialog. In the second
 * test, DialogHelper.show called in the background must throw IllegalStateException and must leave
 * DialogHelper.dialogLock unlocked.
 */
package com.torvofen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAlarmTest {

	@Test
	public void anAlertInTheBackgroundIsANotificationUntilTheAppReturns() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone receiver = new Phone().pref("serverHost", Peer.loopback()).start();
			receiver.play("button:OK", "button:Accept");
			try (Peer sender = new Peer()) {
				NotifySteps.joinReceiver(receiver, sender);
				receiver.perform("home");
				sender.send("#12");
				assertTrue(NotifySteps.await(receiver, 10, () -> NotifySteps.notification(2) != null));
				assertFalse(receiver.shows("Sender logged out"));
			}
			receiver.perform("open");
			assertNull(NotifySteps.notification(2));
			assertTrue(receiver.shows("Sender logged out"));
		}
	}

	@Test
	public void aDialogThatCannotShowInTheBackgroundLeavesTheDialogLockFree() throws Exception {
		Phone phone = new Phone().pref("serverHost", Peer.loopback()).start();
		phone.perform("home");
		try {
			DialogHelper.show(phone.activityController.get(), 1, "Title", "Message");
			fail("the state is saved");
		} catch (IllegalStateException expected) {
		}
		assertFalse(DialogHelper.dialogLock.isLocked());
	}
}
