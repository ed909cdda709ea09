/*
 * Joins a receiver phone to a sender peer with the mute time preference set, raises the volume to
 * 15, then taps mute. The stream must drop to 0, the sender must get aS_9, and the button's
 * countdown must fall over one second of phone time. After the countdown reaches -1, the volume
 * must be back at 15 and aS_0.3 must reach the sender.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StandInServer;

/** "Mute temporarily" silences the receiver, counts down, and then the sound returns. */
@RunWith(RobolectricTestRunner.class)
public class MuteTemporarilyTest {

	@Test
	public void muteCountsDownThenSoundReturns() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer sender = new Peer()) {
			Phone receiver = new Phone().pref("timeToMuteTemporarilyInSecondsString", "\"4");
			Peer.joinAsReceiver(receiver, sender);
			receiver.perform("button:Set the volume to maximum to hear the baby.");
			AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
			assertEquals(15, am.getStreamVolume(AudioManager.STREAM_MUSIC));

			receiver.perform("tap:buttonMuteTemporarily");
			assertEquals("muted", 0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			assertNotNull("the sender hears of it", NoiseActivatedTest.awaitData(receiver, sender, "aS_9", 5));
			ViewMuteTemporarily button = (ViewMuteTemporarily) receiver.view("buttonMuteTemporarily");
			long first = button.countdown;
			receiver.perform("wait:1");
			assertTrue("it counts down: " + first + " then " + button.countdown, 0 < button.countdown && button.countdown < first && first <= 4000);

			// Waits at most 12 half-second steps, or 6 s of phone time, for the countdown to reach
			// -1, which leaves room past the 4-second setting.
			for (int i = 0; i < 12 && button.countdown >= 0; i++)
				receiver.perform("wait:0.5");
			assertEquals("the countdown ends", -1, button.countdown);
			assertEquals("the sound returns", 15, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			assertNotNull(NoiseActivatedTest.awaitData(receiver, sender, "aS_0.3", 5));
		}
	}
}
