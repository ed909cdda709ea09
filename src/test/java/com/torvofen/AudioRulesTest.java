/*
 * Tests the audio rules directly on the app's classes, without a running session. The monitor
 * helper builds a sender-side SessionController whose MonitorConnection is marked ready, gives a
 * SoundMonitorThread a 25-slot AudioFrameRing and starts it. feed then pushes frames with a single
 * peak sample and waits until the ring is drained. Other tests check the receiver threshold
 * message, AudioView's onset threshold, EncodedAudioStream's send and playback queues, playback
 * timing, FifoLock ordering under interrupts, and recorder shutdown after a failing listener. The
 * tests share AppState statics, so each one sets the fields it reads.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Message;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the sound jobs: the level, what counts as loud, and the audio queues on both ends of a link. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

	@Test
	public void levelIsThePositivePeakAfterGainAndSilenceBelowATenth() throws Exception {
		SoundMonitorThread monitor = monitor(2.0);
		feed(monitor, 10000, 1);
		// With gain 2 the peak is 20000 of 32768, which is 0.6103; the expected 0.61 with zero
		// delta means the level is cut to two decimals.
		assertEquals("gain 2: 20000 of 32768", 0.61, AppState.getRecentLevel(), 0);
		feed(monitor, 20000, 1);
		// 40000 of 32768 is about 1.22, so the level is clamped to 1.0.
		assertEquals("clamped to the range", 1.0, AppState.getRecentLevel(), 0);
		feed(monitor, 1500, 1);
		// 3000 of 32768 is 0.0916, shown as 0.09, which is below the 0.1 silence threshold and so
		// reports 0.
		assertEquals("0.09 is silence", 0.0, AppState.getRecentLevel(), 0);
		feed(monitor, -20000, 1);
		// The level is the largest positive sample; here every other sample is 0, so a -20000 peak
		// yields 0.
		assertEquals("only the positive peak counts", 0.0, AppState.getRecentLevel(), 0);
		monitor.running = false;
	}

	@Test
	public void sixLoudFramesRequestAudioAndMoreThan200QuietFramesStopIt() throws Exception {
		SoundMonitorThread monitor = monitor(1.0);
		MonitorConnection link = monitor.controller.controlConnection;
		// At gain 1, 9000 of 32768 is 0.2746, shown as 0.27, which is above the 0.25 loud
		// threshold; an audio request shows up as a "4_" command in the link's commandQueue.
		feed(monitor, 9000, 5);
		assertFalse("5 loud frames (0.27 > 0.25) are not enough", link.commandQueue.toString().contains("4_"));
		feed(monitor, 9000, 1);
		assertTrue("the sixth requests an audio link", link.commandQueue.toString().contains("4_"));
		assertTrue(monitor.controller.connecting);
		// 8000 of 32768 is 0.2441, shown as 0.24, which is not above 0.25, so these frames count
		// as quiet; after 200 of them the link is still connecting.
		feed(monitor, 8000, 200);
		assertTrue("200 quiet frames (0.24) keep it", monitor.controller.connecting);
		feed(monitor, 0, 1);
		assertFalse("the 201st stops it", monitor.controller.connecting);
		monitor.running = false;
	}

	@Test
	public void receiverThresholdIsKeptAboveTheSilenceThreshold() throws Exception {
		SoundMonitorThread monitor = monitor(1.0);
		monitor.running = false;
		SessionController controller = monitor.controller;
		// messages is replaced with a fresh Vector holding one "aS_0.05" message, and the loop
		// gives the started controller up to 2 s (100 × 20 ms) to consume it.
		controller.messages = new java.util.Vector();
		controller.messages.add("aS_0.05");
		controller.running = true;
		controller.start();
		for (int i = 0; i < 100 && !controller.messages.isEmpty(); i++)
			Thread.sleep(20);
		controller.running = false;
		// The 0.05 that was sent is below the 0.1 silence threshold, so the loud threshold is
		// raised to 0.1 instead.
		assertEquals(0.1, monitor.loudThreshold, 0);
		assertTrue("the next quiet frame may stop a link", monitor.resetPending);

		AudioView gauge = new AudioView(RuntimeEnvironment.getApplication(), null);
		// setLevel bounds the onset threshold: 0.03 is raised to 0.1 and 0.99 is lowered to 0.95.
		gauge.setLevel(0.03);
		assertEquals(0.1, AppState.audioOnsetThreshold, 0);
		gauge.setLevel(0.99);
		assertEquals(0.95, AppState.audioOnsetThreshold, 0);
	}

	@Test
	public void sendQueueWaitsForTenFramesSendsAtMostTwentyAndDropsTheOldest() {
		EncodedAudioStream stream = new EncodedAudioStream(false, null, 0, "d", "audioTransmitter");
		stream.frameBuffer = new byte[160];
		stream.pendingBytes = new byte[660];
		for (int i = 0; i < 9; i++)
			stream.encodeSamples(new short[160]);
		assertNull("9 frames wait", stream.peekData());
		stream.encodeSamples(new short[160]);
		// The tenth frame releases the whole batch: ten frames of 33 encoded bytes each come out
		// as 330 bytes.
		assertEquals(330, stream.peekData().length);

		for (int i = 0; i < 30; i++)
			stream.encodeSamples(new short[160]);
		// The 30 extra frames exceed the queue's limit, so the oldest 6 are dropped and 24 remain.
		// One peek then takes 20 of them (20 × 33 = 660 bytes), and the 4 left are fewer than the
		// 10 needed to send.
		assertEquals("a full queue keeps the newest 24", 24, stream.pendingCount());
		assertEquals(660, stream.peekData().length);
		assertNull("4 frames wait", stream.peekData());
	}

	@Test
	public void playbackQueuePrimesWith25FramesKeeps49AndRefusesBrokenFrames() {
		AppState.appContext = RuntimeEnvironment.getApplication();
		EncodedAudioStream stream = new EncodedAudioStream(false, null, 0, "d", "audioTransmitter");
		stream.playbackThread = new AudioPlaybackThread();
		AudioJitterBuffer queue = stream.playbackThread.queue = new AudioJitterBuffer(true);
		// 24 frames of 33 bytes are held back while priming; the 25th releases all 25 at once.
		stream.onMessageReceived(new byte[24 * 33]);
		assertEquals("priming until 25 frames", 0, queue.available());
		stream.onMessageReceived(new byte[33]);
		assertEquals(25, queue.available());
		// 25 + 40 = 65 frames, cut to the newest 49.
		stream.onMessageReceived(new byte[40 * 33]);
		assertEquals("the oldest are dropped", 49, queue.available());

		// 50 bytes isn't a whole number of 33-byte frames, so nothing is queued and an audio error
		// message is added to AppState.messageQueue instead.
		stream.onMessageReceived(new byte[50]);
		assertEquals("no part frames", 49, queue.available());
		// The error shows up as the last pending message, whose obj is a String[] with the alert
		// title first.
		Message alert = ((PendingMessage) AppState.messageQueue.lastElement()).message;
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ALERT_AUDIO_ERROR_527_Title), ((String[]) alert.obj)[0]);
	}

	@Test
	public void playbackKeepsAtMost240MsQueuedAndPadsWithSilence() throws Exception {
		HostAudio.input(new Phone(), "record", File.createTempFile("speaker", ".wav").getPath());
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		EncodedAudioStream stream = new EncodedAudioStream(false, null, 0, "d", "audioTransmitter");
		stream.startPlaybackThread();
		AudioPlaybackThread playback = stream.playbackThread;
		long start = System.currentTimeMillis();
		stream.onMessageReceived(ReceiverListensTest.frames(0.5, 30));
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			// 1920 samples is the 240 ms limit, with one 160-sample frame allowed on top;
			// samplesWritten minus the track's playback head is what is still waiting in the
			// track.
			assertTrue("at most 240 ms are queued", playback.track == null
					|| playback.samplesWritten - playback.track.getPlaybackHeadPosition() <= 1920 + 160);
		}
		// 30 frames × 160 samples = 4800 samples must be non-silent in the recording, within one
		// frame either way.
		assertEquals("the 30 frames are played", 30 * 160, soundSamples(HostAudio.recording()), 160);
		// More than 4800 + 1920 samples written shows that the thread went on writing silence
		// after the queue ran dry.
		assertTrue("silence pads after them", playback.samplesWritten > 30 * 160 + 1920);
		assertTrue(AppState.lastAudioPlayedTime >= start);
		playback.playing = false;
	}

	/** The number of samples in 20-ms frames that are not silent. */
	@Test
	public void anInterruptedWaiterStillTakesTheBufferLockInTurn() throws Exception {
		// The main thread holds the lock while the waiter blocks and is interrupted; after the
		// unlock the waiter must still get the lock with its interrupt flag kept.
		FifoLock lock = new AudioJitterBuffer(true).lock;
		lock.lock();
		CountDownLatch taken = new CountDownLatch(1);
		Thread waiter = new Thread(() -> {
			lock.lock();
			// Thread.interrupted reports and clears the flag, so the latch counts down only if the
			// interrupt survived the wait for the lock.
			if (Thread.interrupted())
				taken.countDown();
			lock.unlock();
		});
		waiter.start();
		Thread.sleep(200);
		waiter.interrupt();
		Thread.sleep(200);
		lock.unlock();
		assertTrue("it takes the lock after the holder, its interrupt kept", taken.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void theRecorderStopsAfterAListenerFailed() throws Exception {
		HostAudio.input(null, "mic", "silence");
		AudioSink failing = samples -> {
			throw new IllegalStateException("a listener fails");
		};
		MicrophoneListeners.register(failing);
		// The half second gives the recorder time to hand the failing listener samples, so it has
		// thrown before it is removed.
		Thread.sleep(500);
		// Unregistering runs on its own thread, so a hang shows up as that thread still being
		// alive after the 5 s join, instead of blocking the test.
		Thread stop = new Thread(() -> MicrophoneListeners.unregister(failing));
		stop.start();
		stop.join(5000);
		assertFalse("removing the last listener returns", stop.isAlive());
	}

	/**
	 * Adds 160 for each whole 160-sample window whose ReceiverListensTest.level is above zero; a
	 * partial window at the end is ignored.
	 */
	private static int soundSamples(short[] samples) {
		int n = 0;
		for (int i = 0; i + 160 <= samples.length; i += 160)
			n += ReceiverListensTest.level(java.util.Arrays.copyOfRange(samples, i, i + 160)) > 0 ? 160 : 0;
		return n;
	}

	/** A sender's sound monitor at this gain, in mode 1, on a control link whose peer is ready, running. */
	private static SoundMonitorThread monitor(double gain) {
		AppState.isSender = true;
		AppState.audioMicBoostMultiplier = gain;
		SessionController controller = new SessionController();
		controller.controlConnection = new MonitorConnection(false, controller, 0, null, "controlTransmitter");
		controller.controlConnection.peerReady = true;
		controller.mode = 1;
		SoundMonitorThread monitor = new SoundMonitorThread();
		monitor.running = true;
		monitor.silenceThreshold = 0.1;
		monitor.loudThreshold = 0.25;
		monitor.repeatLimit = 25;
		monitor.controller = controller;
		controller.audioReceiver = monitor;
		AudioFrameRing frames = new AudioFrameRing();
		// 25 slots of 160 samples each behind one FifoLock; feed compares this ring's writePos and
		// readPos to see when the monitor has caught up.
		frames.slots = new short[25][160];
		frames.lengths = new int[25];
		frames.lock = new FifoLock();
		monitor.buffer = frames;
		monitor.start();
		return monitor;
	}

	/** Hands the monitor this many microphone frames whose peak sample is {@code peak}, and waits until it took them. */
	private static void feed(SoundMonitorThread monitor, int peak, int count) throws InterruptedException {
		short[] frame = new short[160];
		frame[80] = (short) peak;
		for (int sent = 0; sent < count;) {
			// Frames go in batches of at most 20, fewer than the ring's 25 slots, and each batch
			// waits for the monitor before the next is sent.
			for (int n = 0; n < 20 && sent < count; n++, sent++)
				monitor.onAudioData(frame);
			// Waits up to 1 s (200 × 5 ms) for readPos to reach writePos.
			for (int i = 0; i < 200 && monitor.buffer.writePos > monitor.buffer.readPos; i++)
				Thread.sleep(5);
			// the frame in hand is done once the next is awaited
			Thread.sleep(50);
		}
	}
}
