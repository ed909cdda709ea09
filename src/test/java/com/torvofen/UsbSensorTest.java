package com.torvofen;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/** A Yocto-Meteo plugged into the sender is offered as its temperature and humidity sensor, and read. */
@RunWith(RobolectricTestRunner.class)
public class UsbSensorTest {

	@Test
	public void usbSensorIsFoundAndRead() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback());
			sender.input("usb", "24:METEOMK1-12345,temperature=22.6,humidity=51.1");
			try (Peer receiver = SensorChoiceTest.joinAsReceiver(sender.start())) {
				sender.perform("menu:general_preferences_menu_select_sensors");
				sender.perform("choose:Yocto-Meteo");
				SensorChoiceTest.press(sender, "Select a temperature sensor", "OK");
				SensorChoiceTest.press(sender, "Measure the temperature in", "OK");
				SensorChoiceTest.press(sender, "Select a humidity sensor", "OK");
				SensorChoiceTest.await(sender, "textSensorAmbientTemperature", "22.5°C");
				SensorChoiceTest.await(sender, "textSensorRelativeHumidity", "51.0%");
				assertNotNull("the receiver gets the reading", receiver.data("snT_22.5°C", 10));
			}
		}
	}
}
