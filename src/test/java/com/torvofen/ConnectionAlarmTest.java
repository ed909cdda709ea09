package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionAlarmTest {

	@Test
	public void aLostConnectionPostsTheAlarmWithTheChosenVibration() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone receiver = new Phone().pref("serverHost", Peer.loopback()).pref("notifyAlarmTypeString", "vibration").start();
			receiver.play("button:OK", "button:Accept");
			// Closing this peer at the end of the block is what drops the sender's link the alarm
			// reacts to.
			try (Peer sender = new Peer()) {
				NotifySteps.joinReceiver(receiver, sender);
			}
			// the sender's link is gone; the alarm follows the server's 10 s partner wait, the watchdog's 15 s and the reconnect
			// the alarm thread posts the notification first, then starts the vibration
			assertTrue(NotifySteps.await(receiver, 90,
					() -> NotifySteps.notification(2) != null && shadowOf(AppState.vibrator).isVibrating()));
			// The notification's channel must be the fallback alarm channel.
			assertEquals("com.torvofen.notificationchannels.fallback_alarm", NotifySteps.notification(2).getChannelId());
			// The ringtone player stays null because the chosen alarm type plays no sound.
			assertNull("vibration only: no sound", AppState.ringtonePlayer);
			assertTrue(receiver.shows("Connection lost"));
		}
	}
}
