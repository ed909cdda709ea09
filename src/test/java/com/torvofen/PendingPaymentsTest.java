/*
 * Checks a purchase the store already reports as owned at start. The app must store it as a
 * payment not yet processed, report it with command 12 once the licence manager opens, and keep it
 * unprocessed after StandInServer refuses it. System.out is teed into a buffer so the server's
 * printed log can be searched while it still reaches the console. The original stream is put back
 * in finally.
 */
package com.torvofen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PendingPaymentsTest {

	@Test
	public void anOwnedPurchaseIsReportedAndTheRefusalKeepsItPending() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush on the buffer's PrintStream makes each printed line visible to log.toString()
		// right away.
		System.setOut(new Phone.TeePrintStream(out, new PrintStream(log, true)));
		// Try-with-resources closes the server at the end, before finally puts System.out back.
		try (StandInServer server = Peer.startServer()) {
			// the store reports an item bought earlier, whose pass-through was "payment-1"
			Phone phone = new Phone().pref("serverHost", Peer.loopback());
			// The owned product list is set before start so the store returns it on the app's
			// first query.
			iap.IapClient.setOwnedProducts(new java.util.ArrayList<>(java.util.List.of(new iapdata.OwnedProduct(new JSONObject()
					.put("mItemId", "licence30days").put("mType", "item").put("mConsumableYN", "Y").put("mPaymentId", "p1")
					.put("mPurchaseId", "r1").put("mPassThroughParam", "cGF5bWVudC0x").toString()))));
			phone.start();
			phone.play("button:OK", "button:Accept");
			// By the time the first dialogs are dismissed, the product's pass-through must have
			// created a payment-1 entry.
			JSONObject stored = new JSONObject(AppState.samsungAppsIapPaymentsMemory).getJSONObject("payment-1");
			assertFalse(stored.getBoolean("successfullyProcessedOnServer"));
			// the device gets its id when the licence manager opens, and then reports the purchase
			phone.perform("tap:buttonLicenseManager");
			// Polls the server log for up to 15 s of settled time.
			for (int i = 0; i < 30 && !log.toString().contains("licence request 12 "); i++)
				phone.perform("wait:0.5");
			// Both the request and a logged reply beginning "!12_0" must appear; the full log is
			// the failure message.
			assertTrue(log.toString(), log.toString().contains("licence request 12 ") && log.toString().contains("-> !12_0"));
			// One more second lets the app handle the reply before the stored payments are read.
			phone.perform("wait:1");
			// refused: still not processed, so it goes out again next time
			stored = new JSONObject(AppState.samsungAppsIapPaymentsMemory).getJSONObject("payment-1");
			assertFalse(stored.getBoolean("successfullyProcessedOnServer"));
		} finally {
			// Restores the console stream even when the test fails.
			System.setOut(out);
		}
	}
}
