/*
 * Through the receiver's video links, taps the torch button twice and checks each request, the
 * waiting state 2 and the snapshot request that follows. torchState plays the sender's report and
 * waits for AppState.torchState to match.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTorchTest {

	@Test
	public void receiverSwitchesTheSendersTorchAndTakesASnapshotAfterEachSwitch() throws Exception {
		try (StandInServer server = Peer.startServer(); VideoLinks v = VideoLinks.receiver()) {
			torchState(v, "#18", 0);
			v.phone.perform("tap:videoButtonCameraFlashTorch");
			v.await(v.peer, "#17");
			assertEquals("waiting for the sender", 2, AppState.torchState);
			v.await(v.peer, "#2");
			torchState(v, "#17", 1);
			v.phone.perform("tap:videoButtonCameraFlashTorch");
			v.await(v.peer, "#18");
			// a snapshot after the torch goes off
			v.await(v.peer, "#2");
			torchState(v, "#19", -1);
		}
	}

	/** The sender reports its torch state; the receiver's torch button follows. */
	private static void torchState(VideoLinks v, String report, int state) throws Exception {
		v.peer.send(report);
		// Forty quarter-second waits bound each report to about 10 s.
		for (int i = 0; i < 40 && AppState.torchState != state; i++)
			v.phone.perform("wait:0.25");
		assertEquals(state, AppState.torchState);
	}
}
