/*
 * Drives a freshly started phone into the licence manager against a local server, with a store
 * input listing a 30-day and a 365-day offer, and checks the rendered screen text and buy buttons.
 * The screen dump is read once after the connecting layout hides, and every assertion compares
 * against that one dump.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceManagerTest {

	@Test
	public void opensWithNoLicenceAndTheStoresOffers() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone phone = new Phone().pref("serverHost", Peer.loopback());
			phone.input("store", "licence30days=1.99€,licence365days=14.99€");
			phone.start();
			phone.play("button:OK", "button:Accept", "tap:buttonLicenseManager");
			// Polls up to 30 times at half a second of phone time, about 15 s. It stops early once
			// the connecting layout is no longer visible, and the test carries on either way.
			for (int i = 0; i < 30 && phone.view("layoutWaitConnecting").getVisibility() == View.VISIBLE; i++)
				phone.perform("wait:0.5");
			String screen = phone.screen("licence manager");
			// the status request went out and the server gave this device its id
			UUID.fromString(AppState.deviceUID);
			assertTrue(screen, screen.contains("#textLicenseHoursRemainingOneTimePayment \""
					+ phone.activity().getString(R.string.LMO_License_Status_No_Temporary_License) + "\""));
			assertTrue(screen, screen.contains("#textLicenseHoursRemainingSubscription \""
					+ phone.activity().getString(R.string.LMO_License_Status_No_Subscription_License) + "\""));
			// the offers the store lists, in order, each with its days and price; the 90-day offer,
			// which the store doesn't list, leaves the last button empty
			assertTrue(screen, screen.contains("#buttonLicenseManagerBuyOption1 \""
					+ phone.activity().getString(R.string.LMO_Days_Buy_price, "30", "1.99€") + "\""));
			assertTrue(screen, screen.contains("#buttonLicenseManagerBuyOption2 \""
					+ phone.activity().getString(R.string.LMO_Days_Buy_price, "365", "14.99€") + "\""));
			assertTrue(screen, screen.contains("#buttonLicenseManagerBuyOption3\n"));
			assertTrue(phone.view("buttonLicenseManagerBuyOption1").hasOnClickListeners());
			// The whole tag string is compared, so any change to its fields, their order or their
			// separators breaks this assertion.
			assertEquals("3%0%365%0%licence365days%0", phone.view("buttonLicenseManagerBuyOption2").getTag());
		}
	}
}
