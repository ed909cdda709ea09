/*
 * Tests noise-activated sending and holds helpers that other tests reuse. joinAsSender starts a
 * sender with a silent microphone and pairs a receiver peer with it through the code shown on
 * screen. joinStream waits for the sender's audio-link announcement and opens that link with a
 * second peer, and level decodes what arrives there. Each waiting helper alternates short peer
 * reads with phone waits, so the phone's time moves on while the test listens.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/** The sender sends sound only while it is loud: silence sends nothing, a loud sound opens the audio link, quiet closes it. */
@RunWith(RobolectricTestRunner.class)
public class NoiseActivatedTest {

	@Test
	public void loudSoundOpensAudioAndQuietClosesIt() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer receiver = new Peer()) {
			Phone sender = new Phone();
			String uid = joinAsSender(sender, receiver);
			assertNull("silence sends nothing", receiver.data("sAT_", 4));

			// A 2 s tone at 0.6 of full scale; the level measured at the receiver must come back
			// as 0.6, within 0.05.
			sender.input("mic", tone(0.6, 2));
			try (Peer audio = joinStream(sender, receiver, uid)) {
				assertEquals("the receiver gets the sound", 0.6, level(sender, audio, 2), 0.05);
				// after 4 s of quiet the sender closes the link
				assertNotNull("the sender stops the audio", awaitData(sender, receiver, "#8", 15));
			}
		}
	}

	/** Starts a calibrated sender with a silent microphone, which the receiver peer joins with the code it shows; the peer's uid. */
	static String joinAsSender(Phone sender, Peer receiver) throws Exception {
		// With the firstStartupAlertDialogAcceptedVersion pref set, the start needs only OK and
		// not Accept, unlike the tests that start without it.
		sender.pref("serverHost", Peer.loopback()).pref("firstStartupAlertDialogAcceptedVersion", "1")
				.pref("audioMicBoostMultiplier", "1.0f").input("mic", "silence");
		sender.start();
		String screen = sender.play("button:OK", "tap:buttonStartAsSender", "tap:buttonStartAddNewTrustedReceiver",
				"tap:buttonStartAddTrustedReceiverPermanently", "wait:2");
		// The code is read from the screen after 2 s of phone time. The peer sends it in the
		// command 1__<code>_5.6 and waits up to 10 s for a reply starting with !1_1_.
		String code = Peer.codeOn(screen);
		assertNotNull(screen, code);
		receiver.command("1__" + code + "_5.6");
		String reply = receiver.reply("!1_1_", 10);
		assertNotNull(reply);
		// peerReady is set on the peer's side, so the phone's time is advanced in half-second
		// steps, up to 20 s, until the flag flips.
		for (int i = 0; i < 40 && !receiver.peerReady; i++)
			sender.perform("wait:0.5");
		assertTrue("the session joins", receiver.peerReady);
		// Splitting on underscores, index 2 is the uid: for example, a reply of !1_1_abc gives
		// abc.
		return reply.split("_")[2];
	}

	/** Joins, as the peer device uid, the audio link that the phone announces with "sAT_<host>_<destination>". */
	static Peer joinStream(Phone phone, Peer control, String uid) throws Exception {
		Peer.Frame announce = awaitData(phone, control, "sAT_", 20);
		assertNotNull("the audio link opens", announce);
		Peer audio = new Peer();
		// The announcement reads sAT_<host>_<destination>, so index 2 after splitting is the
		// destination, which the new peer joins as 3_<uid>_<destination>.
		audio.command("3_" + uid + "_" + announce.text().split("_")[2]);
		assertNotNull(audio.reply("!3_1", 10));
		return audio;
	}

	/** The next data frame with this prefix, while the phone's time passes. */
	static Peer.Frame awaitData(Phone phone, Peer peer, String prefix, double seconds) throws Exception {
		// Each step reads for 0.1 s and then advances the phone 0.4 s, counting 0.5 against
		// seconds. A limit of 15 therefore allows 30 tries before null is returned.
		for (double t = 0; t < seconds; t += 0.5) {
			Peer.Frame f = peer.data(prefix, 0.1);
			if (f != null)
				return f;
			phone.perform("wait:0.4");
		}
		return null;
	}

	/** Decodes the codec frames that arrive on the audio link for this long; the level of their sound. */
	static double level(Phone phone, Peer audio, double seconds) throws Exception {
		AudioCodec codec = new AudioCodec();
		java.io.ByteArrayOutputStream frames = new java.io.ByteArrayOutputStream();
		// Keeps reading for the given seconds, and beyond that for up to 20 s while nothing has
		// arrived. Each pass drains every frame waiting on the link before the phone moves on.
		for (double t = 0; t < seconds || frames.size() == 0 && t < 20; t += 0.5) {
			for (Peer.Frame f; (f = audio.data("", 0.1)) != null;) {
				// The decoding below slices on 33-byte boundaries, so every message must hold
				// whole frames.
				assertEquals("whole 33-byte frames", 0, f.body.length % 33);
				frames.write(f.body);
			}
			phone.perform("wait:0.4");
		}
		byte[] bytes = frames.toByteArray();
		assertTrue("codec frames arrive", bytes.length > 0);
		// Each 33-byte frame decodes to 160 samples: for example, 99 bytes give 3 frames and 480
		// samples.
		short[] samples = new short[bytes.length / 33 * 160];
		short[] decoded = new short[160];
		for (int i = 0; i < bytes.length; i += 33) {
			codec.decode(java.util.Arrays.copyOfRange(bytes, i, i + 33), decoded, 33);
			System.arraycopy(decoded, 0, samples, i / 33 * 160, 160);
		}
		codec.close();
		return ReceiverListensTest.level(samples);
	}

	/** A WAV file of a 440 Hz tone, for the microphone. */
	static String tone(double amplitude, double seconds) throws Exception {
		// At 8000 samples a second, 2 s give 16000 samples. The amplitude scales 32767, so 0.6
		// gives a peak near 19660.
		short[] s = new short[(int) (seconds * 8000)];
		for (int i = 0; i < s.length; i++)
			s[i] = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * 440 * i / 8000));
		File file = File.createTempFile("tone", ".wav");
		file.deleteOnExit();
		HostAudio.writeWav(file, s, s.length);
		return file.getPath();
	}
}
