package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StandInServer;

/** The sender picks its temperature and humidity sensors in the menu; both ends show the readings, in °C or °F, until "none". */
@RunWith(RobolectricTestRunner.class)
public class SensorChoiceTest {

	@Test
	public void senderChoosesSensorsAndUnitThenNone() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback());
			// Given before start(); 21.3 shows as 21.5°C and 45.2 as 45.0%, rounded to the nearest
			// half.
			sender.input("sensor", "temperature=21.3,humidity=45.2");
			try (Peer receiver = joinAsReceiver(sender.start())) {
				sender.perform("menu:general_preferences_menu_select_sensors");
				// With no choice made, OK keeps the entry each dialog already has selected.
				press(sender, "Select a temperature sensor", "OK");
				press(sender, "Measure the temperature in", "OK");
				press(sender, "Select a humidity sensor", "OK");
				await(sender, "textSensorAmbientTemperature", "21.5°C");
				await(sender, "textSensorRelativeHumidity", "45.0%");
				assertNotNull("the receiver gets the temperature", receiver.data("snT_21.5°C", 10));
				assertNotNull("the receiver gets the humidity", receiver.data("snH_45.0%", 10));

				// Tapping the temperature box opens only the temperature sensor and unit dialogs.
				sender.perform("tap:layoutBoxSensorAmbientTemperature");
				press(sender, "Select a temperature sensor", "OK");
				sender.perform("choose:Fahrenheit");
				press(sender, "Measure the temperature in", "OK");
				// 21.3 °C is 70.34 °F, which the nearest half degree makes 70.5°F.
				await(sender, "textSensorAmbientTemperature", "70.5°F");
				assertNotNull("the receiver gets °F", receiver.data("snT_70.5°F", 10));

				// press searches every open dialog, so the order of the press calls only follows
				// which title each one waits for.
				sender.perform("menu:general_preferences_menu_select_sensors");
				press(sender, "Select a humidity sensor", "OK");
				sender.perform("choose:None, do not measure temperature");
				press(sender, "Select a temperature sensor", "OK");
				await(sender, "textSensorAmbientTemperature", "--");
				assertNotNull("the receiver hides its temperature", receiver.data("snT_NULL", 10));
				SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
				// No TemperatureSensorEntry may remain among the sensor manager's listeners, so
				// choosing none unregisters the sensor rather than only hiding its value.
				for (Object listener : shadowOf(manager).getListeners())
					assertFalse("the temperature sensor is no longer read", listener instanceof TemperatureSensorEntry);
				assertEquals("NONE_DO_NOT_MEASURE", AppState.sensorPreferredAmbientTemperature);
			}
		}
	}

	/** Starts a session as sender that adds a receiver, and joins it with a Peer as the receiver. */
	static Peer joinAsReceiver(Phone sender) throws Exception {
		// The two button taps dismiss the opening dialogs before the sender buttons are tapped.
		sender.play("button:OK", "button:Accept", "tap:buttonStartAsSender", "tap:buttonStartAddNewTrustedReceiver");
		String screen = sender.play("tap:buttonStartAddTrustedReceiverPermanently", "wait:2");
		// The pairing code is read from the screen dump; if none is found, the dump becomes the
		// failure message.
		String code = Peer.codeOn(screen);
		assertNotNull(screen, code);
		Peer receiver = new Peer();
		// Logs the Peer in as receiver with this code, then waits up to 10 s for a reply starting
		// "!1_1_".
		receiver.command("1__" + code + "_5.6");
		assertNotNull(receiver.reply("!1_1_", 10));
		// Up to 40 half-second waits, about 20 s, for the peer's ready flag.
		for (int i = 0; i < 40 && !receiver.peerReady; i++)
			sender.perform("wait:0.5");
		assertTrue("the session joins", receiver.peerReady);
		return receiver;
	}

	/** Waits until the dialog with this title is open, and taps its button. */
	static void press(Phone phone, String title, String button) throws Exception {
		// Up to 40 rounds of 0.5 s; a dialog matches only when both its title and its button text
		// are found as visible views in its decor view tree.
		for (int i = 0; i < 40; i++) {
			for (Dialog d : phone.dialogs()) {
				View decor = d.getWindow().getDecorView();
				View b = find(decor, button);
				if (find(decor, title) != null && b != null) {
					b.performClick();
					// The short wait lets the click take effect before the caller goes on.
					phone.perform("wait:0.3");
					return;
				}
			}
			phone.perform("wait:0.5");
		}
		fail("no dialog " + title + "\n" + phone.screen("press"));
	}

	/** Waits until the view shows this text. */
	static void await(Phone phone, String id, String text) throws Exception {
		// String.valueOf turns a null text into "null" instead of throwing, so the loop just keeps
		// waiting.
		for (int i = 0; i < 40 && !text.equals(String.valueOf(Phone.textOf(phone.view(id)))); i++)
			phone.perform("wait:0.5");
		// The screen dump for the view serves as the failure message.
		assertEquals(phone.screen(id), text, String.valueOf(Phone.textOf(phone.view(id))));
	}

	private static View find(View v, String text) {
		// Depth-first search that returns the first visible view whose text equals the string; a
		// hidden group never matches itself, but its children are still searched.
		if (v.getVisibility() == View.VISIBLE && text.equals(String.valueOf(Phone.textOf(v))))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
