/*
 * Joins a receiver Phone, through the local server, to a Peer acting as sender. The Peer sends
 * loud level messages and no audio until the crying alarm appears. It then opens and closes a
 * stream through ReceiverListensTest.openStream so that the transmission alarm appears. Pressing
 * that alarm's "Disable alarm" button must store false under audioTransmissionAlarm in the default
 * shared preferences.
 */
package com.torvofen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StandInServer;

/**
 * The receiver's alarms: the crying alarm when the sender reports loud levels but no sound comes,
 * and the audio-transmission alarm when sound comes, with its "Disable alarm" button.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioAlarmsTest {

	@Test
	public void cryingAlarmAndTransmissionAlarm() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer sender = new Peer()) {
			Phone receiver = new Phone().pref("audioTransmissionAlarm", "true");
			String uid = Peer.joinAsReceiver(receiver, sender);
			receiver.perform("button:Set the volume to maximum to hear the baby.");

			// loud levels for 8 s, and no sound
			for (int i = 0; i < 16 && !receiver.screen("").contains("The baby may be crying"); i++) {
				// i % 2 * 10 alternates 0 and 10, so the messages read a_0.60, a_0.70, a_0.60 and
				// so on; 16 half-second steps make up the 8 s of loud levels.
				sender.send("a_0." + (60 + i % 2 * 10));
				receiver.perform("wait:0.5");
			}
			String screen = receiver.screen("crying");
			assertTrue(screen, screen.contains("The sound transmission failed while the baby may be crying."));
			receiver.perform("button:OK");

			ReceiverListensTest.openStream(receiver, sender, uid).close();
			for (int i = 0; i < 10 && !receiver.screen("").contains("Sound from the baby"); i++)
				receiver.perform("wait:0.5");
			assertTrue(receiver.screen("transmission"), receiver.screen("transmission").contains("The sender is transmitting sound."));
			receiver.perform("button:Disable alarm");
			assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
					.getBoolean("audioTransmissionAlarm", true));
		}
	}
}
