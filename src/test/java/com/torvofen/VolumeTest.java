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

/** The receiver warns of a low volume as it starts; the volume keys and buttons move it, and at 0 the sender is told. */
@RunWith(RobolectricTestRunner.class)
public class VolumeTest {

	@Test
	public void lowVolumeWarningAndVolumeUpDown() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer sender = new Peer()) {
			AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
			Phone receiver = new Phone();
			Peer.joinAsReceiver(receiver, sender);
			assertTrue(receiver.screen("warning"), receiver.screen("warning").contains("The speaker volume is low."));
			receiver.perform("button:Cancel");

			receiver.perform("key:VOLUME_UP");
			assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			receiver.perform("tap:audioButtonLowerVolume");
			assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			receiver.perform("tap:audioButtonRaiseVolume");
			assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			for (int i = 0; i < 10 && am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0; i++)
				receiver.perform("key:VOLUME_DOWN");
			assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			assertNotNull("at 0 the sender counts nothing as loud", NoiseActivatedTest.awaitData(receiver, sender, "aS_9", 5));
			receiver.perform("key:VOLUME_UP");
			assertEquals("from 0 up to a fifth", 3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}
}
