/*
 * Joins a phone as receiver to a Peer sender and checks three paths. A level message fills the
 * gauge, and an audio link opened by the Peer plays a coded tone whose recorded loudness is
 * measured. Hold-then-release on the gauge sets the threshold and sends it. openStream does the
 * request and join handshake, sendTone feeds frames() output on a daemon thread, and level()
 * measures the recording.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/**
 * The receiver's side of noise-activated sound: its gauge shows the sender's level, it plays the
 * sound of the audio link the sender opens, and a touch on the gauge sends its sensitivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverListensTest {

	@Test
	public void receiverShowsLevelPlaysSoundAndSendsSensitivity() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer sender = new Peer()) {
			Phone receiver = new Phone();
			File record = File.createTempFile("speaker", ".wav");
			record.deleteOnExit();
			receiver.input("record", record.getPath());
			String uid = Peer.joinAsReceiver(receiver, sender);
			receiver.perform("button:Set the volume to maximum to hear the baby.");

			sender.send("a_0.6");
			AudioView gauge = (AudioView) receiver.view("audioView");
			for (int i = 0; i < 10 && gauge.fillFraction != 0.6; i++)
				receiver.perform("wait:0.5");
			assertEquals("the gauge shows the sender's level", 0.6, gauge.fillFraction, 0);

			try (Peer audio = openStream(receiver, sender, uid)) {
				sendTone(audio, 0.5, 2);
				// Polls until the recording holds a frame that isn't silent, then waits one more
				// second so the median covers more than the first frames.
				for (int i = 0; i < 12 && level(HostAudio.recording()) == 0; i++)
					receiver.perform("wait:0.5");
				receiver.perform("wait:1");
				assertEquals("the speaker plays the sound", 0.5, level(HostAudio.recording()), 0.05);
			}

			receiver.play("hold:audioView", "release:audioView");
			assertEquals(0.5, AppState.audioOnsetThreshold, 0);
			assertNotNull("the new sensitivity goes to the sender", NoiseActivatedTest.awaitData(receiver, sender, "aS_0.5", 10));
		}
	}

	/** Opens an audio link from the sender peer (uid) to the phone, as a sender does: stream request, then "sAT_". */
	static Peer openStream(Phone phone, Peer sender, String uid) throws Exception {
		sender.command("4_" + uid + "_1_5.6");
		// The reply is split on "_", and its fourth and third fields go back in that order in the
		// sAT_ message; the third also names the link the audio Peer joins.
		String[] reply = sender.reply("!4_1_", 10).split("_");
		sender.send("sAT_" + reply[3] + "_" + reply[2]);
		Peer audio = new Peer();
		audio.command("3_" + uid + "_" + reply[2]);
		assertNotNull(audio.reply("!3_1", 10));
		for (int i = 0; i < 20 && !audio.peerReady; i++)
			phone.perform("wait:0.5");
		assertTrue("the phone joins the audio link", audio.peerReady);
		return audio;
	}

	/** Sends a 440 Hz tone as codec frames, 10 frames every 200 ms, in the background. */
	static void sendTone(Peer audio, double amplitude, double seconds) {
		// Each frame holds 160 samples, which is 20 ms at 8000 Hz, so there are 50 frames a
		// second; 2 seconds give 100 frames.
		byte[] frames = frames(amplitude, (int) (seconds * 50));
		Thread t = new Thread(() -> {
			try {
				// Each 330-byte slice is ten 33-byte frames, sent every 200 ms to match real time;
				// when count isn't a multiple of 10, copyOfRange pads the last slice with zeros.
				for (int i = 0; i < frames.length; i += 330) {
					audio.sendFrame(0, java.util.Arrays.copyOfRange(frames, i, i + 330));
					Thread.sleep(200);
				}
			} catch (Exception e) {
				// the link closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** A 440 Hz tone as this many 33-byte codec frames. */
	static byte[] frames(double amplitude, int count) {
		AudioCodec codec = new AudioCodec();
		short[] s = new short[160];
		byte[] frames = new byte[count * 33];
		for (int f = 0; f < count; f++) {
			for (int k = 0; k < 160; k++)
				s[k] = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * 440 * (f * 160 + k) / 8000));
			byte[] frame = new byte[33];
			codec.encode(s, 0, frame, 160);
			System.arraycopy(frame, 0, frames, f * 33, 33);
		}
		codec.close();
		return frames;
	}

	/** The loudness of the sound in these samples: the median peak of its 20-ms frames that aren't silent (0 for silence). */
	static double level(short[] samples) {
		java.util.List<Integer> peaks = new java.util.ArrayList<>();
		for (int i = 0; i + 160 <= samples.length; i += 160) {
			int peak = 0;
			for (int k = i; k < i + 160; k++)
				peak = Math.max(peak, Math.abs(samples[k]));
			// Frames peaking at 1000 or less count as silence. For example, peaks 0, 16000, 17000
			// and 18000 keep three, and the middle one gives 17000 / 32768 ≈ 0.52.
			if (peak > 1000)
				peaks.add(peak);
		}
		java.util.Collections.sort(peaks);
		return peaks.isEmpty() ? 0 : peaks.get(peaks.size() / 2) / 32768.0;
	}
}
