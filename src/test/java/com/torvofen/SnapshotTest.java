/*
 * Opens a receiver with videoRotation set to 270, asks for a snapshot, and answers as the sender:
 * the "#2" request is served, then one 64x48 JPEG frame is sent over the video link. The test
 * checks the frame-settings reply, the size of the bitmap shown, the HH:mm time stamp and that the
 * progress bar is hidden.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {

	@Test
	public void receiverShowsTheSendersFrameRotatedAsSetWithItsTime() throws Exception {
		try (StandInServer server = Peer.startServer(); VideoLinks v = VideoLinks.receiver("newFeaturesAlertDialogShownVersion=56", "videoRotation=270")) {
			v.phone.perform("tap:videoButtonTakeSnapshot");
			// Before any frame arrives, the time view shows the placeholder "xx:xx".
			assertEquals("xx:xx", Phone.textOf(v.phone.view("textTimeSnapshotTaken")).toString());
			ImageView image = (ImageView) v.phone.view("videoReceiverImageView");
			String settings = v.serve("#2");
			// the receiver asks for frames the size of its image view
			assertTrue(settings, settings.startsWith("vS_" + image.getWidth() + "_" + image.getHeight() + "_90_0_"));

			// Times are taken on both sides of the frame, so crossing a minute boundary while
			// waiting still passes.
			String before = new SimpleDateFormat("HH:mm").format(new Date());
			v.video.sendFrame(0, VideoLinks.jpeg(VideoLinks.picture(64, 48)));
			// Up to 40 waits of 0.25 s, about 10 s, until the view holds a bitmap.
			for (int i = 0; i < 40 && !(image.getDrawable() instanceof BitmapDrawable); i++)
				v.phone.perform("wait:0.25");
			String after = new SimpleDateFormat("HH:mm").format(new Date());
			assertNotNull("the frame is shown", image.getDrawable());
			Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
			// A 64x48 frame turned by 270 degrees becomes 48 wide and 64 high.
			assertEquals("turned by 270 degrees", 48, shown.getWidth());
			assertEquals(64, shown.getHeight());
			String time = Phone.textOf(v.phone.view("textTimeSnapshotTaken")).toString();
			assertTrue(time, time.equals(before) || time.equals(after));
			assertTrue(v.phone.view("videoReceiverImageViewProgressBar").getVisibility() != View.VISIBLE);
		}
	}
}
