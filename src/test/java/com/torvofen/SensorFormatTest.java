/*
 * Feeds readings straight into SensorHub.onSensorValue and records what a listener is given, with
 * two stub tasks installed as the hub's temperature and humidity sensors. Setup replaces the hub's
 * static listeners, sets unit 1 and then clears the record, so whatever setting the unit shows is
 * dropped and each test sees only its own output.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How readings are shown: half degrees in °C or °F, half percent, and the markers for no value. */
@RunWith(RobolectricTestRunner.class)
public class SensorFormatTest {

	private final List<String> shown = new ArrayList<>();
	private final StartStopTask temperature = new Task("t");
	private final StartStopTask humidity = new Task("h");

	@Before
	public void listen() {
		SensorHub.listeners.clear();
		SensorHub.listeners.add(new SensorDisplayListener() {
			@Override
			public void showTemperature(String temp) {
				shown.add(temp);
			}

			@Override
			public void showHumidity(String hum) {
				shown.add(hum);
			}
		});
		SensorHub.temperatureSensor = temperature;
		SensorHub.humiditySensor = humidity;
		SensorHub.setTemperatureUnit(1, false);
		shown.clear();
	}

	@Test
	public void temperatureInHalfDegreesOfTheChosenUnit() {
		SensorHub.onSensorValue(temperature, 21.3);
		SensorHub.onSensorValue(temperature, 21.2);
		SensorHub.onSensorValue(temperature, -3.3);
		// Unit 2 gives °F: the next 21.3 shows as 70.5°F, setting 2 again shows nothing, and a
		// null reading shows NULL.
		SensorHub.setTemperatureUnit(2, false);
		SensorHub.onSensorValue(temperature, 21.3);
		SensorHub.setTemperatureUnit(2, false);
		SensorHub.onSensorValue(temperature, null);
		// Under unit 0, after its "...", a reading shows "NA" rather than a value.
		SensorHub.setTemperatureUnit(0, false);
		SensorHub.onSensorValue(temperature, 21.3);
		// a changed unit shows "..." until the next reading; an unchanged one nothing
		assertEquals(List.of("21.5°C", "21.0°C", "-3.5°C", "...", "70.5°F", "NULL", "...", "NA"), shown);
	}

	@Test
	public void humidityInHalfPercent() {
		// 45.26 goes up to 45.5 and 45.2 down to 45.0, the nearest half percent.
		SensorHub.onSensorValue(humidity, 45.26);
		SensorHub.onSensorValue(humidity, 45.2);
		SensorHub.onSensorValue(humidity, null);
		assertEquals(List.of("45.5%", "45.0%", "NULL"), shown);
	}

	@Test
	public void readingOfAnotherSensorIsNotShown() {
		// Only readings from the task installed in the hub are shown; another task's value is
		// dropped.
		SensorHub.onSensorValue(new Task("old"), 30.0);
		assertEquals(List.of(), shown);
	}

	/**
	 * Stub task that starts at once and has nothing to stop, so the hub sees it only as the
	 * installed sensor.
	 */
	private static final class Task extends StartStopTask {
		Task(String name) {
			super(name);
		}

		@Override
		protected boolean doStart() {
			return true;
		}

		@Override
		protected void doStop() {
		}
	}
}
