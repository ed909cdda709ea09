/*
 * Checks a receiver's series of snapshots. Two quick clicks on the snapshot button, then "#3" from
 * the peer, show the series progress bar. Two frames on the video link then give a time with
 * seconds, together with the double-tap hint toast. The sender's "#4" ends the series: the time
 * drops back to hours and minutes and the progress bar hides.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DoubleClickTest {

	@Test
	public void doubleTapAsksForASeriesShownWithSecondsAndTheHint() throws Exception {
		try (StandInServer server = Peer.startServer(); VideoLinks v = VideoLinks.receiver()) {
			View button = v.phone.view("videoButtonTakeSnapshot");
			button.performClick();
			button.performClick();
			v.serve("#3");
			assertEquals(View.VISIBLE, v.phone.view("videoReceiverImageViewProgressBarMultipleSnapshots").getVisibility());
			v.video.sendFrame(0, VideoLinks.jpeg(VideoLinks.picture(64, 48)));
			v.video.sendFrame(0, VideoLinks.jpeg(VideoLinks.picture(64, 48)));
			// The wait lets the received frames be handled before the time text is read.
			v.phone.perform("wait:2");
			String time = Phone.textOf(v.phone.view("textTimeSnapshotTaken")).toString();
			assertTrue(time, time.matches("\\d\\d:\\d\\d:\\d\\d"));
			assertEquals("Double tap for a series of snapshots over 15 seconds.", ShadowToast.getTextOfLatestToast());

			// the sender's end of the series
			v.peer.send("#4");
			// Polls at most 20 times 0.25 s, about 5 s, while the text is still longer than hours
			// and minutes.
			for (int i = 0; i < 20 && Phone.textOf(v.phone.view("textTimeSnapshotTaken")).length() > 5; i++)
				v.phone.perform("wait:0.25");
			// With "12:34:56" shown before, the expected text is "12:34".
			assertEquals(time.substring(0, 5), Phone.textOf(v.phone.view("textTimeSnapshotTaken")).toString());
			assertTrue(v.phone.view("videoReceiverImageViewProgressBarMultipleSnapshots").getVisibility() != View.VISIBLE);
		}
	}
}
