/*
 * Simulates a phone's microphone and speaker under Robolectric. input() loads a WAV as the room's
 * sound and installs a Microphone per AudioRecord that hands out samples paced by the wall clock.
 * It can also start a recording, whose file tick() rewrites once a second through the phone's
 * tickers. TrackShadow times what the app's AudioTrack writes at 8000 samples a second, scales it
 * by the music volume, counts audible samples for print() and places them in the shared recording
 * buffer. All shared static state is guarded by the HostAudio class lock, which the synchronized
 * recording() also takes.
 */
package com.torvofen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The host's part for the microphone and the speaker.
 *
 * <pre>
 * --mic WAV          the sound in the room, from a WAV file (8 kHz, mono, 16-bit PCM), heard by the
 *                    microphone (through Robolectric's AudioRecord shadow) in real time from the moment
 *                    it is given; after the file's end the room is silent (the file is not looped).
 *                    set:mic=WAV while running plays another sound from then on; --mic silence (or
 *                    set:mic=) is a room, or a microphone, that gives only silence
 * --record WAV       records what the app's AudioTrack plays at the music stream's volume (scaled
 *                    linearly), in real time (silence while nothing plays), into a WAV file (8 kHz,
 *                    mono, 16-bit) that is rewritten every second
 * </pre>
 *
 * The microphone hears only the WAV, not the phone's own speaker or beeps. The speaker
 * ({@link TrackShadow}, registered in robolectric.properties) plays what the app writes at 8000
 * samples a second: the playback head moves with the clock, as on a phone. The screen gets a line
 * "[audio] ..." (see {@link #print}).
 */
public final class HostAudio {

	/**
	 * Every time-to-sample conversion below is ms × RATE / 1000, so 1 ms is 8 samples.
	 */
	static final int RATE = 8000;

	/** The room's sound, and when it began (ms). */
	private static short[] sound = new short[0];
	/**
	 * The Microphone subtracts this time, so the WAV begins playing when input() was called.
	 */
	private static long soundStart;
	/**
	 * Weak keys let an AudioRecord that is no longer used be dropped along with its Microphone and
	 * read position.
	 */
	private static final java.util.Map<AudioRecord, Microphone> microphones = new java.util.WeakHashMap<>();

	/** The recording: file, when it began (ms), and the samples played so far, in time order. */
	private static File recordFile;
	private static long recordStart;
	/**
	 * Holds one minute of samples at first; place() grows it as the recording lengthens.
	 */
	private static short[] recorded = new short[RATE * 60];
	private static int recordedLength;
	/**
	 * -1 differs from every length, so the first tick writes the file even when the recording is
	 * still empty.
	 */
	private static int recordedWritten = -1;
	/**
	 * Time of the last file write; tick() writes at most once per 1000 ms.
	 */
	private static long lastRecordWrite;
	/**
	 * Makes sure the ticker is added to the phone only once, however many record inputs are given.
	 */
	private static boolean ticking;

	/** What the speaker played since the last screen: samples of sound (not silence), and their peak. */
	private static int soundPlayed;
	private static int soundPeak;
	/** Whether an input was given, so that the screen tells the sound. */
	private static boolean shown;
	/** The tones (ToneGenerator) already printed. */
	private static int tonesSeen;

	private HostAudio() {
	}

	static void input(Phone phone, String name, String value) throws Exception {
		// Any input switches print() on, even off the main screen.
		shown = true;
		if (name.equals("mic")) {
			// An empty value or "silence" gives no samples, so every read yields zeros.
			short[] samples = value.isEmpty() || value.equals("silence") ? new short[0] : readWav(new File(value));
			synchronized (HostAudio.class) {
				sound = samples;
				soundStart = System.currentTimeMillis();
			}
			// Declares the microphone feature so the app finds a microphone on the phone.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
			// the shadow asks for the source at every read: each AudioRecord keeps its own
			ShadowAudioRecord.setSourceProvider(record -> {
				// The map is reached from the recorder's thread and is not itself synchronized, so
				// access locks on it.
				synchronized (microphones) {
					return microphones.computeIfAbsent(record, r -> new Microphone());
				}
			});
		} else {
			synchronized (HostAudio.class) {
				recordFile = new File(value);
				recordStart = System.currentTimeMillis();
				// A new recording starts empty; -1 forces the next write even if nothing has
				// played.
				recordedLength = 0;
				recordedWritten = -1;
			}
			if (!ticking) {
				ticking = true;
				phone.tickers.add(HostAudio::tick);
			}
			// Writes the file at once if a second has passed since the last write, so it exists
			// from the start.
			tick();
		}
	}

	/**
	 * Prints the sound, in the main screen or once an input was given: the level the app shows (the
	 * sender's own microphone, the receiver's last report from the sender), the sender's loudness
	 * threshold or the receiver's gauge and its threshold, the audio link's state and mode, the
	 * push-to-listen and mute buttons, the tones played, and what the speaker played since the last
	 * screen at what volume.
	 */
	static void print(Phone phone, StringBuilder sb) {
		// Prints nothing before the activity exists, and nothing off the main screen unless an
		// input was given.
		if (phone.activityController == null || !(shown || "main".equals(AppState.currentViewName)))
			return;
		Activity activity = phone.activityController.get();
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		SessionController controller = AppState.controllerService != null ? AppState.controllerService.controller : null;
		int played, peak;
		// The counters are read and cleared under the same lock TrackShadow uses, so each line
		// reports only what played since the previous one.
		synchronized (HostAudio.class) {
			played = soundPlayed;
			peak = soundPeak;
			soundPlayed = 0;
			soundPeak = 0;
		}
		sb.append(String.format(Locale.ROOT, "  [audio] level %.2f", AppState.getRecentLevel()));
		AudioView gauge = activity.findViewById(R.id.audioView);
		// A sender shows its loudness threshold; otherwise a visible gauge shows its fill and the
		// onset threshold.
		if (AppState.isSender && controller != null && controller.audioReceiver != null)
			sb.append(String.format(Locale.ROOT, ", loud above %.2f", controller.audioReceiver.loudThreshold));
		else if (gauge != null && gauge.isShown())
			sb.append(String.format(Locale.ROOT, ", gauge %.2f, threshold %.2f", gauge.fillFraction, AppState.audioOnsetThreshold));
		if (AppState.linkStatus != null)
			sb.append(", link ").append(AppState.linkStatus.get("audioTransmitter"));
		if (controller != null)
			sb.append(", mode ").append(controller.mode);
		ViewPush2Listen listen = activity.findViewById(R.id.buttonPush2Listen);
		if (listen != null && listen.isShown() && listen.blinking)
			sb.append(", push-to-listen blinking");
		ViewMuteTemporarily mute = activity.findViewById(R.id.buttonMuteTemporarily);
		if (mute != null && mute.isShown() && mute.countdown >= 0)
			sb.append(", muted for ").append((mute.countdown + 999) / 1000).append(" s");
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		// tonesSeen persists between calls, so each tone in the shadow's list is printed once.
		for (; tonesSeen < tones.size(); tonesSeen++) {
			int type = tones.get(tonesSeen).type();
			sb.append(", tone ").append(type == ToneGenerator.TONE_PROP_BEEP ? "beep"
					: type == ToneGenerator.TONE_PROP_ACK ? "ack" : String.valueOf(type));
		}
		// played is a sample count, so 12000 samples print 1.5 s; the peak is shown as a fraction
		// of the full scale, 32768.
		sb.append(String.format(Locale.ROOT, ", speaker played %.1f s of sound (peak %.2f), volume %d/%d%n",
				played / (double) RATE, peak / 32768.0, am.getStreamVolume(AudioManager.STREAM_MUSIC),
				am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
	}

	/** Every 50 ms: writes the recording once a second. */
	private static void tick() {
		long now = System.currentTimeMillis();
		// Does nothing until a recording has started, and limits writes to one a second although
		// the ticker runs more often.
		if (recordFile == null || now - lastRecordWrite < 1000)
			return;
		lastRecordWrite = now;
		synchronized (HostAudio.class) {
			// the recording runs up to now, silent where nothing played
			place(null, 0, (int) ((now - recordStart) * RATE / 1000));
			// An unchanged length means there is nothing new to write.
			if (recordedLength == recordedWritten)
				return;
			try {
				writeWav(recordFile, recorded, recordedLength);
			} catch (IOException e) {
				// A failed write surfaces as an unchecked exception from the ticker.
				throw new IllegalStateException(e);
			}
			recordedWritten = recordedLength;
		}
	}

	/** What the speaker played since --record (or set:record=) was given, up to now. */
	static synchronized short[] recording() {
		// Pads with silence up to the current time first, so the copy ends now even if the speaker
		// stopped earlier.
		place(null, 0, (int) ((System.currentTimeMillis() - recordStart) * RATE / 1000));
		return java.util.Arrays.copyOf(recorded, recordedLength);
	}

	/** Puts samples into the recording at sample position {@code at}, silence before them where there is a gap. */
	private static void place(short[] samples, int offset, int at) {
		// A null array places only silence: count is 0, so only the gap up to at is filled.
		int count = samples != null ? samples.length - offset : 0;
		at = Math.max(at, 0);
		if (at + count > recorded.length)
			recorded = java.util.Arrays.copyOf(recorded, Math.max(recorded.length * 2, at + count));
		if (at > recordedLength)
			java.util.Arrays.fill(recorded, recordedLength, at, (short) 0);
		if (samples != null)
			System.arraycopy(samples, offset, recorded, at, count);
		// The length never shrinks, so a write inside the recording keeps the later tail.
		recordedLength = Math.max(recordedLength, at + count);
	}

	/** The samples of a WAV file with 8 kHz, mono, 16-bit PCM. */
	static short[] readWav(File file) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The file must have at least 12 bytes and carry the two header tags at offsets 0 and 8.
		if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157)
			throw new IOException(file + ": not a WAV file");
		int pos = 12;
		boolean format = false;
		// Walks the chunks after the 12-byte header; each has an id, a size and a body.
		while (pos + 8 <= b.limit()) {
			int id = b.getInt(pos);
			int size = b.getInt(pos + 4);
			if (id == 0x20746d66) { // "fmt "
				// Checks for PCM format 1, one channel, RATE samples a second and 16 bits per
				// sample, at their fixed offsets in the fmt body.
				if (b.getShort(pos + 8) != 1 || b.getShort(pos + 10) != 1 || b.getInt(pos + 12) != RATE
						|| b.getShort(pos + 22) != 16)
					throw new IOException(file + ": needs 8 kHz, mono, 16-bit PCM (sox IN -r 8000 -c 1 -b 16 OUT.wav)");
				format = true;
			} else if (id == 0x61746164 && format) { // "data"
				// A size beyond the bytes left, as in a truncated file, is cut to what the file
				// holds; an odd byte count drops its last byte.
				size = Math.min(size, b.limit() - pos - 8);
				short[] samples = new short[size / 2];
				b.position(pos + 8);
				b.asShortBuffer().get(samples);
				return samples;
			}
			// Chunk bodies are padded to an even length, so an odd size skips one extra byte.
			pos += 8 + size + (size & 1);
		}
		throw new IOException(file + ": no 16-bit PCM data");
	}

	static void writeWav(File file, short[] samples, int count) throws IOException {
		// Lays out the 44-byte header: the file-size field is 36 plus the data bytes, the fmt body
		// is 16 bytes, the byte rate is RATE × 2 and the block size is 2 for mono 16-bit.
		ByteBuffer b = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0x46464952).putInt(36 + count * 2).putInt(0x45564157);
		b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
				.putShort((short) 2).putShort((short) 16);
		b.putInt(0x61746164).putInt(count * 2);
		// The short view starts at the buffer's current position, which is right after the 44
		// header bytes.
		b.asShortBuffer().put(samples, 0, count);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// The file is truncated first, so a shorter recording leaves no old bytes after its
			// end.
			out.setLength(0);
			out.write(b.array());
		}
	}

	/**
	 * One AudioRecord's microphone: a read gives the room's sound of the next samples once they have
	 * sounded, so the app's recorder is paced by the clock as on a phone.
	 */
	static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
		/** The next sample to give, in samples since the epoch. */
		private long next = System.currentTimeMillis() * RATE / 1000;

		@Override
		public int readInShortArray(short[] buffer, int offset, int count, boolean blocking) {
			// Positions are absolute sample counts since the epoch; soundStart is converted to the
			// same scale below.
			long now = System.currentTimeMillis() * RATE / 1000;
			if (now - next > RATE)
				next = now - count; // the recorder fell behind by more than a second: that sound is lost
			// Sleeps until the last requested sample has sounded; e.g. asking for 800 samples that
			// start now sleeps 100 ms.
			long wait = (next + count - now) * 1000 / RATE;
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			synchronized (HostAudio.class) {
				// first is the WAV index of the next sample; indices before the sound's start or
				// past its end read as silence.
				long first = next - soundStart * RATE / 1000;
				for (int i = 0; i < count; i++) {
					long at = first + i;
					buffer[offset + i] = at >= 0 && at < sound.length ? sound[(int) at] : 0;
				}
			}
			next += count;
			return count;
		}

		@Override
		public int readInByteArray(byte[] buffer, int offset, int count, boolean blocking) {
			// The bytes are little-endian 16-bit samples, so count bytes give count / 2 samples
			// and the return value is in bytes.
			short[] samples = new short[count / 2];
			int read = readInShortArray(samples, 0, samples.length, blocking);
			ByteBuffer.wrap(buffer, offset, count).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, read);
			return read * 2;
		}
	}

	/**
	 * The speaker: plays what the app's AudioTrack writes as 16-bit samples (which Robolectric's shadow
	 * leaves to native code) at the track's rate, so the playback head moves with the clock; what it
	 * plays goes into the recording.
	 */
	@Implements(AudioTrack.class)
	public static class TrackShadow extends ShadowAudioTrack {
		/**
		 * Counts every frame written, so getPlaybackHeadPosition can subtract what has not yet
		 * played.
		 */
		private long framesWritten;
		/** When (ms) what was written so far ends playing. */
		private double end;

		@Implementation
		protected int native_write_short(short[] data, int offset, int count, int format, boolean blocking) {
			double now = System.currentTimeMillis();
			// A write queues after what is still playing, or starts now if the speaker has run
			// dry; 800 samples extend end by 100 ms.
			double start = Math.max(end, now);
			end = start + count * 1000.0 / RATE;
			framesWritten += count;
			// what the speaker gives follows the music stream's volume
			AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
			// Volume is the music stream's index over its maximum; e.g. 7 of 15 scales each sample
			// by about 0.47.
			double volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) / (double) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			short[] played = new short[count];
			int peak = 0;
			for (int i = 0; i < count; i++) {
				played[i] = (short) Math.round(data[offset + i] * volume);
				peak = Math.max(peak, Math.abs(played[i]));
			}
			synchronized (HostAudio.class) {
				// Only chunks louder than 327, one hundredth of full scale, count as sound for
				// print().
				if (peak > 32768 / 100) {
					soundPlayed += count;
					soundPeak = Math.max(soundPeak, peak);
				}
				// Only audio that starts after the recording began is placed, at its start time
				// converted to samples.
				if (recordFile != null && start >= recordStart)
					place(played, 0, (int) ((start - recordStart) * RATE / 1000));
			}
			return count;
		}

		@Override
		@Implementation
		protected int getPlaybackHeadPosition() {
			// The frames still to play are the remaining ms of queued audio at RATE; e.g. 50 ms
			// left with 1600 written gives a head position of 1200.
			double left = Math.max(0, end - System.currentTimeMillis()) * RATE / 1000;
			return (int) (framesWritten - (long) left);
		}
	}
}
