/*
 * Joins a Phone as receiver to a Peer sender, holds the talk-back button, and plays the sender's
 * side by hand: it answers "aTM_3" and opens an audio stream. A 0.5 tone on the receiver's
 * microphone must arrive at about that level, within 0.05, and releasing the button must send
 * "aTM_4".
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/** Holding the talk-back button sends the receiver's microphone to the sender; letting go ends it. */
@RunWith(RobolectricTestRunner.class)
public class TalkBackTest {

	@Test
	public void holdingTalkBackSendsTheReceiversMicrophone() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer sender = new Peer()) {
			Phone receiver = new Phone();
			receiver.input("mic", "silence");
			String uid = Peer.joinAsReceiver(receiver, sender);
			// Taps the button of the volume prompt before the talk-back button is used.
			receiver.perform("button:Set the volume to maximum to hear the baby.");

			receiver.perform("hold:buttonReceiverTalkBack");
			assertNotNull("talk-back is asked for", NoiseActivatedTest.awaitData(receiver, sender, "aTM_3", 10));
			// the sender takes mode 3 and opens the audio link
			sender.send("aTM_3");
			try (Peer audio = ReceiverListensTest.openStream(receiver, sender, uid)) {
				// Up to 20 half-second waits for "Speak now" to appear after the audio link opens.
				for (int i = 0; i < 20 && !receiver.screen("").contains("Speak now"); i++)
					receiver.perform("wait:0.5");
				assertTrue(receiver.screen("talk-back"), receiver.screen("talk-back").contains("Speak now"));
				// The microphone stays silent until "Speak now" shows and only then plays the
				// tone, so the level measured is the tone's.
				receiver.input("mic", NoiseActivatedTest.tone(0.5, 3));
				assertEquals("the sender gets the receiver's voice", 0.5, NoiseActivatedTest.level(receiver, audio, 3), 0.05);
			}
			receiver.perform("release:buttonReceiverTalkBack");
			assertNotNull("talk-back ends", NoiseActivatedTest.awaitData(receiver, sender, "aTM_4", 10));
		}
	}
}
