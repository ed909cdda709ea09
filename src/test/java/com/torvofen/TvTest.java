/*
 * Runs the app as a TV through the "tv" input. It checks the leanback launch entry and banner,
 * that the sender and licence buttons are disabled, and that joining as receiver adds one
 * watch-next row. With the app in the background, a "#12" from the sender shows a toast and no
 * notification 2. Opening the app again after the peer closed returns to the pick screen and
 * removes the row.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TvTest {

	/**
	 * Counts the rows of the TV provider's watch-next table; try-with-resources closes the cursor.
	 */
	private static int watchNextRows() {
		try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
				.query(TvContract.WatchNextPrograms.CONTENT_URI, null, null, null, null)) {
			return rows.getCount();
		}
	}

	@Test
	public void onATvTheAppIsAReceiverWithBannerWatchNextAndWebView() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone tv = new Phone().pref("serverHost", Peer.loopback());
			tv.input("tv", "");
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			// The leanback launcher intent must resolve to TorvoFen, and that activity must
			// declare the TV banner.
			ActivityInfo entry = pm.resolveActivity(pm.getLeanbackLaunchIntentForPackage("com.torvofen"), 0).activityInfo;
			assertEquals(TorvoFen.class.getName(), entry.name);
			assertEquals(R.drawable.tv_launcher_banner, entry.getBannerResource());

			tv.start().play("button:OK", "button:Accept");
			assertFalse(tv.view("buttonStartAsSender").isEnabled());
			assertFalse(tv.view("buttonLicenseManager").isEnabled());

			try (Peer sender = new Peer()) {
				NotifySteps.joinReceiver(tv, sender);
				assertEquals(1, watchNextRows());

				String page = tv.play("menu:general_preferences_menu_faq_button");
				// The FAQ item opens ActivityWebView on the web page, and the dump shows both.
				assertTrue(page, page.contains("(ActivityWebView") && page.contains("[web view] https://www.example-app.example/"));
				tv.perform("back");

				// an alarm in the background is the TV's own toast, in the lower right corner
				tv.perform("home");
				sender.send("#12");
				// Waits up to 10 s for a toast with a custom view, since the checks below read a
				// text view inside it.
				assertTrue(NotifySteps.await(tv, 10, () -> ShadowToast.getLatestToast() != null
						&& ShadowToast.getLatestToast().getView() != null));
				Toast toast = ShadowToast.getLatestToast();
				assertEquals(Gravity.BOTTOM | Gravity.RIGHT, toast.getGravity());
				assertTrue(((TextView) toast.getView().findViewById(R.id.text)).getText().toString().startsWith("Pending messages"));
				// No notification 2 is posted while the toast is shown.
				assertNull(NotifySteps.notification(2));
			}
			// the session ended: the watch-next entry goes
			tv.perform("open");
			// Opening after the peer closed shows the pick screen, and the watch-next row must be
			// gone.
			assertEquals("pick_sender_receiver", AppState.currentViewName);
			assertEquals(0, watchNextRows());
		}
	}
}
