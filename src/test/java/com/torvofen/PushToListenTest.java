/*
 * Joins a phone as receiver with a Peer as sender, then taps push-to-listen twice. Each tap must
 * send the sender a mode request, and the button's blinking follows the mode the sender confirms
 * back.
 */
package com.torvofen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/** Push-to-listen on the receiver asks the sender for continuous sound, and a second push for noise-activated sound again. */
@RunWith(RobolectricTestRunner.class)
public class PushToListenTest {

	@Test
	public void pushToListenTogglesContinuousSound() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer sender = new Peer()) {
			Phone receiver = new Phone();
			Peer.joinAsReceiver(receiver, sender);
			receiver.perform("button:Set the volume to maximum to hear the baby.");
			receiver.perform("tap:buttonPush2Listen");
			// The blinking is checked only after the sender echoes the requested mode back, as a
			// sender does.
			assertNotNull("continuous mode is asked for", NoiseActivatedTest.awaitData(receiver, sender, "aTM_2", 10));
			// the sender confirms the mode it takes
			sender.send("aTM_2");
			ViewPush2Listen button = (ViewPush2Listen) receiver.view("buttonPush2Listen");
			for (int i = 0; i < 10 && !button.blinking; i++)
				receiver.perform("wait:0.5");
			assertTrue("the button blinks while listening", button.blinking);

			receiver.perform("tap:buttonPush2Listen");
			assertNotNull("noise-activated mode is asked for", NoiseActivatedTest.awaitData(receiver, sender, "aTM_1", 10));
			sender.send("aTM_1");
			// The loop stops as soon as blinking ends; ten half-second waits bound it to about 5
			// s.
			for (int i = 0; i < 10 && button.blinking; i++)
				receiver.perform("wait:0.5");
			assertFalse(button.blinking);
		}
	}
}
