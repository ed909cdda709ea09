/*
 * Joins a scripted Phone as sender to a Peer receiver, sets a threshold and plays a 0.6 tone
 * twice. With 0.8 no "sAT_" report may arrive within 5 s; with 0.5 one must arrive within 10 s.
 * Each threshold change is followed by a second's wait so the sender has taken it before the tone
 * starts.
 */
package com.torvofen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/** The receiver's sensitivity ("aS_<threshold>") decides which sound the sender counts as loud. */
@RunWith(RobolectricTestRunner.class)
public class SensitivityTest {

	@Test
	public void receiverThresholdDecidesWhatIsLoud() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer receiver = new Peer()) {
			Phone sender = new Phone();
			NoiseActivatedTest.joinAsSender(sender, receiver);
			receiver.send("aS_0.8");
			sender.perform("wait:1");
			sender.input("mic", NoiseActivatedTest.tone(0.6, 2));
			assertNull("0.6 is not loud above 0.8", NoiseActivatedTest.awaitData(sender, receiver, "sAT_", 5));

			receiver.send("aS_0.5");
			sender.perform("wait:1");
			sender.input("mic", NoiseActivatedTest.tone(0.6, 2));
			assertNotNull("0.6 is loud above 0.5", NoiseActivatedTest.awaitData(sender, receiver, "sAT_", 10));
		}
	}
}
