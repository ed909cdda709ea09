/*
 * With the store input offering licence30days at 1.99€, the phone opens the licence manager, waits
 * out the connecting overlay and taps the first buy option. It then polls for up to 15 s for the
 * item-does-not-exist alert. That alert must appear as a dialog while the pick_sender_receiver
 * screen is shown.
 */
package com.torvofen;

import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BuyOptionTest {

	@Test
	public void theServerRefusesThePurchase() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone phone = new Phone().pref("serverHost", Peer.loopback());
			phone.input("store", "licence30days=1.99€");
			phone.start();
			phone.play("button:OK", "button:Accept", "tap:buttonLicenseManager");
			for (int i = 0; i < 30 && phone.view("layoutWaitConnecting").getVisibility() == View.VISIBLE; i++)
				phone.perform("wait:0.5");
			phone.perform("tap:buttonLicenseManagerBuyOption1");
			String refused = phone.activity().getString(R.string.ALERT_INIT_PURCHASE_ERROR_LICENCE_ITEM_NOT_EXIST_Message);
			String screen = phone.screen("buy");
			for (int i = 0; i < 30 && !screen.contains(refused); i++)
				screen = phone.play("wait:0.5");
			assertTrue(screen, screen.contains("[dialog]") && screen.contains("\"" + refused + "\""));
			assertTrue(screen, screen.contains("screen: pick_sender_receiver"));
		}
	}
}
