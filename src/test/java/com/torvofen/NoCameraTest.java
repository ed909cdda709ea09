/*
 * Starts a sender with no camera and checks that the preview's first child is the no-camera text,
 * then that the peer sending #2 brings back #6.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NoCameraTest {

	@Test
	public void senderWithoutCameraShowsSoAndTellsTheReceiver() throws Exception {
		try (StandInServer server = Peer.startServer(); VideoLinks v = VideoLinks.sender("none")) {
			CameraPreviewView preview = v.phone.activityController.get().cameraPreview;
			assertEquals(preview.noCameraText, preview.getChildAt(0));
			assertEquals("No camera found", preview.noCameraText.getText().toString());
			v.peer.send("#2");
			// the receiver's no-camera alert
			v.await(v.peer, "#6");
		}
	}
}
