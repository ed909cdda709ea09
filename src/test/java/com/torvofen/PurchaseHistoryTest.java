/*
 * Drives the phone through the licence manager to its purchase history while the local server
 * runs, and expects a dialog quoting the app's no-licence string. Each wait loop polls every half
 * second for at most 30 rounds.
 */
package com.torvofen;

import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryTest {

	@Test
	public void noLicenceForThisDeviceIsShown() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone phone = new Phone().pref("serverHost", Peer.loopback()).start();
			phone.play("button:OK", "button:Accept", "tap:buttonLicenseManager");
			// The history button is tapped only once the connecting overlay is gone, or after
			// about 15 s.
			for (int i = 0; i < 30 && phone.view("layoutWaitConnecting").getVisibility() == View.VISIBLE; i++)
				phone.perform("wait:0.5");
			phone.perform("tap:buttonLicenseManagerPurchaseHistory");
			String none = phone.activity().getString(
					R.string.LMO_PURCHASE_HISTORY_Could_not_retrieve_purchase_history_because_no_license_was_found_for_this_device);
			String screen = phone.screen("history");
			for (int i = 0; i < 30 && !screen.contains(none); i++)
				screen = phone.play("wait:0.5");
			assertTrue(screen, screen.contains("[dialog]") && screen.contains("\"" + none + "\""));
		}
	}
}
