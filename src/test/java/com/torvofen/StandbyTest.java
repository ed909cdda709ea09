/*
 * Opens a sender with the back camera and taps the standby button twice. After each tap it checks
 * the preview flag of the Robolectric camera shadow and the button's own standby field and text.
 * The first loop waits for the preview to be running before the first tap.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StandbyTest {

	@Test
	public void senderPutsThePreviewInStandbyAndBack() throws Exception {
		try (StandInServer server = Peer.startServer(); VideoLinks v = VideoLinks.sender("back")) {
			Camera camera = v.phone.activityController.get().cameraHolder.camera;
			// Up to 20 waits of 0.25 s, about 5 s.
			for (int i = 0; i < 20 && !shadowOf(camera).isPreviewing(); i++)
				v.phone.perform("wait:0.25");
			ViewCameraPreviewStandbyOnOff button = (ViewCameraPreviewStandbyOnOff) v.phone.view("videoButtonPreviewStandbyOnOff");
			assertFalse(button.standby);
			v.phone.perform("tap:videoButtonPreviewStandbyOnOff");
			assertFalse(shadowOf(camera).isPreviewing());
			assertTrue(button.standby);
			assertEquals("Camera standby", button.text);
			v.phone.perform("tap:videoButtonPreviewStandbyOnOff");
			assertTrue(shadowOf(camera).isPreviewing());
			assertFalse(button.standby);
		}
	}
}
