/*
 * Runs a sender whose back camera permission is not granted and checks that the rationale text is
 * visible with the app's own string. It then taps that text, denies CAMERA, and checks that the
 * printed screen shows the rationale in quotes inside a dialog.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CameraPermissionTest {

	@Test
	public void refusedCameraPermissionShowsTheRationale() throws Exception {
		try (StandInServer server = Peer.startServer(); VideoLinks v = VideoLinks.sender("back,ungranted")) {
			String rationale = v.phone.activity().getString(R.string.PERMISSION_CAMERA_RATIONALE);
			View text = v.phone.view("videoSenderTextPermissionRequestCamera");
			assertEquals(View.VISIBLE, text.getVisibility());
			assertEquals(rationale, Phone.textOf(text).toString());
			v.phone.perform("tap:videoSenderTextPermissionRequestCamera");
			// play returns the screen text after the denial; the rationale appears quoted and the
			// dialog is marked "[dialog]".
			String screen = v.phone.play("deny:CAMERA");
			assertTrue(screen, screen.contains("\"" + rationale + "\""));
			assertTrue(screen, screen.contains("[dialog]"));
		}
	}
}
