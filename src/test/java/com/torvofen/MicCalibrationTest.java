/*
 * Runs the sender's microphone calibration twice through the UI. With a silent microphone, the
 * beep must be played and the run must end in the no-sound message. With a recording that is quiet
 * at first and loud afterwards, calibration must finish with the gain near 1.0.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.ToneGenerator;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;
import server.StandInServer;

/** The sender calibrates its microphone: background, beep, measurement, result; a silent microphone gets the no-sound error. */
@RunWith(RobolectricTestRunner.class)
public class MicCalibrationTest {

	@Test
	public void calibrationMeasuresTheMicrophone() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback()).pref("firstStartupAlertDialogAcceptedVersion", "1");
			sender.input("mic", "silence");
			sender.start();
			sender.play("button:OK", "tap:buttonStartAsSender", "tap:buttonStartAddNewTrustedReceiver",
					"tap:buttonStartAddTrustedReceiverPermanently");
			await(sender, "will now measure the background noise and then a beep");
			sender.perform("button:Start calibration");
			assertTrue(sender.screen("calibrating").contains("Calibrating the microphone, please keep quiet..."));
			await(sender, "No sound was detected.");
			assertEquals("the beep was played", ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());

			sender.play("button:Calibrate again", "button:Start calibration");
			// quiet noise while the background is measured, then a sound as loud as the beep would be
			short[] s = new short[8000 * 10];
			// The generator is seeded, so the noise is the same on every run.
			java.util.Random random = new java.util.Random(1);
			for (int i = 0; i < s.length; i++)
				s[i] = (short) (i < 44000 ? random.nextInt(600) - 300 : 16384 * Math.sin(2 * Math.PI * 440 * i / 8000));
			File file = File.createTempFile("calibration", ".wav");
			file.deleteOnExit();
			HostAudio.writeWav(file, s, s.length);
			sender.input("mic", file.getPath());
			await(sender, "Calibration finished.");
			assertEquals("the gain brings the beep to half the range", 1.0, AppState.audioMicBoostMultiplier, 0.05);
		}
	}

	/**
	 * Polls the whole screen every half second of phone time, up to 60 times or 30 s. It then
	 * asserts with the screen dump as the message, so a failure shows what was displayed.
	 */
	private static void await(Phone phone, String text) throws Exception {
		for (int i = 0; i < 60 && !phone.screen("").contains(text); i++)
			phone.perform("wait:0.5");
		assertTrue(phone.screen("await"), phone.screen("await").contains(text));
	}
}
