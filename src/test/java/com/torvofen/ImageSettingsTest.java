package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ImageSettingsTest {

	@Test
	public void receiverTurnsMirrorsStretchesEnlargesAndAsksForNightFrames() throws Exception {
		// The receiver starts with horizontal snapshot mirroring switched on; try-with-resources
		// closes the receiver before the server.
		try (StandInServer server = Peer.startServer();
				VideoLinks v = VideoLinks.receiver("videoMirrorCapturedSnapshotHorizontally=true")) {
			v.phone.perform("tap:videoButtonTakeSnapshot");
			v.serve("#2");
			v.video.sendFrame(0, VideoLinks.jpeg(VideoLinks.picture(64, 48)));
			ImageView image = (ImageView) v.phone.view("videoReceiverImageView");
			// The loop waits up to 40 × 0.25 s = 10 s for the decoded 64×48 frame to show up as a
			// BitmapDrawable.
			for (int i = 0; i < 40 && !(image.getDrawable() instanceof BitmapDrawable); i++)
				v.phone.perform("wait:0.25");
			// mirrored: the matrix it was drawn with turns x around
			float[] x = {1, 0};
			// The matrix the bitmap was created from maps the vector (1, 0); a negative x shows it
			// was flipped horizontally.
			Matrix drawn = ((ShadowLegacyBitmap) Shadow.extract(shown(image))).getCreatedFromMatrix();
			drawn.mapVectors(x);
			assertTrue("mirrored", x[0] < 0);

			v.phone.perform("tap:videoButtonRotateRight");
			// Rotating the 64×48 frame to 90 makes it 48 wide. Two left turns from 90 give 270,
			// still 48 wide, and one right turn returns to 0 and a width of 64.
			assertEquals(90, AppState.videoRotation);
			assertEquals(48, shown(image).getWidth());
			v.phone.perform("tap:videoButtonRotateLeft");
			v.phone.perform("tap:videoButtonRotateLeft");
			assertEquals(270, AppState.videoRotation);
			assertEquals(48, shown(image).getWidth());
			v.phone.perform("tap:videoButtonRotateRight");
			assertEquals(64, shown(image).getWidth());

			// stretch: shown once a frame is there
			assertEquals(View.VISIBLE, v.phone.view("videoButtonStretch").getVisibility());
			v.phone.perform("tap:videoButtonStretch");
			assertEquals(ImageView.ScaleType.CENTER_INSIDE, image.getScaleType());
			v.phone.perform("tap:videoButtonStretch");
			assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());

			// night mode: the sender is asked for grey, equalised frames, and a new snapshot
			v.phone.perform("tap:videoButtonCameraNightMode");
			String settings = v.await(v.peer, "vS_").text();
			// The settings message is split on '_', and field 4, the night-mode flag, must be "1";
			// on failure the whole message is the assertion text.
			assertEquals(settings, "1", settings.split("_")[4]);
			v.await(v.peer, "#2");

			int height = image.getHeight();
			v.phone.perform("tap:mainViewMaximize");
			assertEquals("large_video_image", AppState.mainViewType);
			// height * 3 / 2 uses integer arithmetic; the maximised image must be more than 1.5
			// times the old height.
			assertTrue("a larger snapshot", v.phone.view("videoReceiverImageView").getHeight() > height * 3 / 2);
			v.phone.view("mainViewMinimize");
			v.await(v.peer, "#2");
			v.phone.perform("tap:mainViewMinimize");
			assertEquals("default", AppState.mainViewType);
			v.phone.view("mainViewMaximize");
			v.await(v.peer, "#2");

			// the third main view, chosen in the preferences: main_hide_video_elements, without the image
			v.phone.play("menu:Preferences", "pref:Main_view", "choose:Without_video_elements", "back");
			assertEquals("hide_video_elements", AppState.mainViewType);
			v.phone.view("buttonReceiverTalkBack");
			// In the view without video elements, the image view is no longer in the activity's
			// hierarchy at all.
			assertNull(v.phone.activity().findViewById(R.id.videoReceiverImageView));
		}
	}

	private static Bitmap shown(ImageView image) {
		// Throws ClassCastException if the image view holds anything other than a BitmapDrawable.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}
}
