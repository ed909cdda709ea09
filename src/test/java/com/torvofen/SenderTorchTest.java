package com.torvofen;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import java.awt.image.BufferedImage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SenderTorchTest {

	@Test
	public void senderTorchFollowsTheReceiverAndReportsItsState() throws Exception {
		try (StandInServer server = Peer.startServer(); VideoLinks v = VideoLinks.sender("back+torch")) {
			// The first "#18" comes from the sender before the peer sends anything; waiting for it
			// ensures the link is up before the test acts.
			v.await(v.peer, "#18");
			v.peer.send("#17");
			v.await(v.peer, "#17");
			assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(v));
			v.peer.send("#18");
			v.await(v.peer, "#18");
			assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(v));
			// a snapshot after the torch went off: the camera's frame, turned by its orientation of 90 degrees
			BufferedImage jpeg = VideoLinks.image(v.snapshot("#2", 64, 48, false));
			// A 64x48 frame is asked for, so coming back 48 wide and 64 high shows that its sides
			// were swapped.
			assertEquals(48, jpeg.getWidth());
			assertEquals(64, jpeg.getHeight());
		}
	}

	private static String flashMode(VideoLinks v) {
		// Reads through the activity controller's current activity, so it only works while the
		// sender's activity exists.
		return v.phone.activityController.get().cameraHolder.camera.getParameters().getFlashMode();
	}
}
