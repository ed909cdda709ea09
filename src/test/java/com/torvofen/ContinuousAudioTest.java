/*
 * Joins a real Phone as sender to a Peer receiver and sends "aTM_2" to switch it to continuous
 * audio. Once the sender echoes the mode, the test opens the audio stream and checks that it stays
 * open and keeps carrying frames through silence. Then "aTM_1" brings back noise-activated mode,
 * and the sender must close the audio link.
 */
package com.torvofen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/** In continuous mode (2), which the receiver asks for, the sender sends sound all the time, silence too. */
@RunWith(RobolectricTestRunner.class)
public class ContinuousAudioTest {

	@Test
	public void senderSendsSilenceTooUntilNoiseModeReturns() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer receiver = new Peer()) {
			Phone sender = new Phone();
			String uid = NoiseActivatedTest.joinAsSender(sender, receiver);
			receiver.send("aTM_2");
			// The sender's echo of "aTM_2" within 10 s is taken as its confirmation that it
			// switched mode.
			assertNotNull("the sender confirms the mode", NoiseActivatedTest.awaitData(sender, receiver, "aTM_2", 10));
			try (Peer audio = NoiseActivatedTest.joinStream(sender, receiver, uid)) {
				// longer than the quiet time after which noise-activated audio closes
				NoiseActivatedTest.level(sender, audio, 6);
				assertFalse("the link stays open in silence", audio.isClosed());
				assertNotNull("codec frames still arrive", audio.data("", 2));

				receiver.send("aTM_1");
				// Polls in half-second waits at most 20 times, about 10 s, and stops as soon as
				// the link closes.
				for (int i = 0; i < 20 && !audio.isClosed(); i++)
					sender.perform("wait:0.5");
				assertTrue("noise-activated mode closes the link", audio.isClosed());
			}
		}
	}
}
