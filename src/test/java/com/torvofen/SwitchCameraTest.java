/*
 * Opens a sender with two cameras, "back@0+torch" and "front", taps the switch button, and checks
 * that camera 1 is opened and stored as preferred. The peer then waits for "#19", and a snapshot's
 * 64x48 frame comes back 48 wide and 64 high.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SwitchCameraTest {

	@Test
	public void senderSwitchesToTheFrontCameraWhichHasNoTorch() throws Exception {
		try (StandInServer server = Peer.startServer(); VideoLinks v = VideoLinks.sender("back@0+torch,front")) {
			// Waits for the first "#18" before switching, so the switch happens on a running link.
			v.await(v.peer, "#18");
			v.phone.perform("tap:videoButtonSwitchCamera");
			assertEquals(1, ShadowCamera.getLastOpenedCameraId());
			assertEquals(1, AppState.preferredCameraId);
			// the front camera has no flash: the receiver's torch button is disabled
			v.await(v.peer, "#19");
			// its frames are turned by its orientation of 270 degrees (the back camera's were not turned)
			BufferedImage jpeg = VideoLinks.image(v.snapshot("#2", 64, 48, false));
			assertEquals(48, jpeg.getWidth());
			assertEquals(64, jpeg.getHeight());
		}
	}
}
