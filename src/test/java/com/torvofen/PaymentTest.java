/*
 * Plays a licence purchase against a ScriptedServer, which answers each command with the canned
 * reply stored under its number ("6", "7", "12"). The store input offers one product. The first
 * purchase runs while the IAP client refuses payments, so the cancelled alert shows. After
 * payments are accepted, the second purchase must show the confirmation dialog with the licence
 * number. The test then checks that command 12 went out carrying UID, and that the stored payment
 * is marked as processed.
 */
package com.torvofen;

import static org.junit.Assert.assertTrue;

import android.view.View;
import iap.IapClient;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server lets a payment start (the stand-in never does): the store first cancels it, then takes
 * it, and the server confirms the reported payment with a licence number.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	/**
	 * UID goes out in reply 6, and the test later requires a command beginning "12_" + UID, so the
	 * app must send back what the server gave it.
	 */
	private static final String UID = "3f0e8d52-8a4c-4e57-9d1a-0c2b7a9e41d6";
	/**
	 * Comes back in reply 12; the dialog must show it in the form AppState.normalizeId gives.
	 */
	private static final String LICENCE = "A1B2C3D4-0000-4000-8000-00000000AB12";

	@Test
	public void cancelledThenConfirmedPayment() throws Exception {
		// Closing the server in try-with-resources releases it even when an assertion fails.
		try (ScriptedServer server = new ScriptedServer()) {
			server.replies.put("6", "!6_1_" + UID + "_-1_-1_-1_365#1%0%30%0%licence30days%0_366_t1");
			// pass-through "cGF5bWVudC0x" is "payment-1"
			server.replies.put("7", "!7_1_0_1%0%30%0%licence30days%0_cGF5bWVudC0x");
			// The two middle fields are Base64 of JSON built by b64; the second one maps
			// "payment-1" to newPayment true, and LICENCE is the last field.
			server.replies.put("12", "!12_1_" + b64("{}") + "_" + b64("{\"payment-1\":{\"newPayment\":true}}") + "_" + LICENCE);
			// The preference is set before start so the app reads the loopback host on its first
			// connection.
			Phone phone = new Phone().pref("serverHost", Peer.loopback());
			// Store input is set before start; HostStore handles it, and it offers the
			// "licence30days" product at the given price.
			phone.input("store", "licence30days=1.99€");
			phone.start();
			// Taps the OK button and then the Accept button of the dialogs open after start.
			phone.play("button:OK", "button:Accept");

			// Taken from the app's resources, so the expectation follows the string the app really
			// shows.
			String cancelled = phone.activity().getString(R.string.ALERT_BUY_LICENSE_SAMSUNG_IAP_PAYMENT_CANCELLED_OR_UNAVAILABE);
			String screen = buy(phone, cancelled);
			// Screen dumps wrap each view's text in quotes, so the quoted form matches only a
			// whole view text; the screen is the failure message.
			assertTrue(screen, screen.contains("\"" + cancelled + "\""));
			// The alert has to be closed before the licence manager can be opened again.
			phone.perform("button:OK");

			IapClient.setPaymentsAccepted(true);
			String number = phone.activity().getString(R.string.ALERT_BUY_LICENSE_YOUR_LICENSE_NUMER_PLEASE_WRITE_IT_DOWN,
					AppState.normalizeId(LICENCE));
			// dump writes newlines as a literal backslash-n, so the expected text is escaped the
			// same way.
			screen = buy(phone, number.replace("\n", "\\n"));
			assertTrue(screen, screen.contains("DialogTitle \"" + phone.activity().getString(R.string.ALERT_BUY_LICENSE_PURCHASE_CONFIRMED_Title) + "\""));
			assertTrue(screen, screen.contains(number.replace("\n", "\\n")));
			// All commands the server recorded are scanned; |= keeps the result true once any of
			// them starts with the UID prefix.
			boolean reported = false;
			for (String command : server.commands)
				reported |= command.startsWith("12_" + UID + "_");
			assertTrue(server.commands.toString(), reported);
			// The stored payments JSON must now mark the payment-1 entry as processed on the
			// server.
			assertTrue(new JSONObject(AppState.samsungAppsIapPaymentsMemory).getJSONObject("payment-1")
					.getBoolean("successfullyProcessedOnServer"));
		}
	}

	/** Opens the licence manager, taps the first offer and waits for the text. */
	private static String buy(Phone phone, String text) throws Exception {
		// After opening, the loop waits up to 30 half-second steps, 15 s, while the connecting
		// layout is still visible.
		phone.perform("tap:buttonLicenseManager");
		for (int i = 0; i < 30 && phone.view("layoutWaitConnecting").getVisibility() == View.VISIBLE; i++)
			phone.perform("wait:0.5");
		// play returns the screen after the tap on the first offer.
		String screen = phone.play("tap:buttonLicenseManagerBuyOption1");
		// It polls for up to 15 s and returns the last screen even if the text never showed, so
		// the caller's assertion prints what was there.
		for (int i = 0; i < 30 && !screen.contains(text); i++)
			screen = phone.play("wait:0.5");
		return screen;
	}

	/**
	 * Standard Base64 with padding over the UTF-8 bytes, the form reply 12 carries its JSON in.
	 */
	private static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
