/*
 * Drives SensorRegistry, SensorHub and the refresh and switch threads directly, without the
 * dialogs, against Robolectric's sensor manager holding one temperature sensor and no humidity
 * sensor. Type 1 lists temperature sensors and type 2 humidity sensors, as the setup's assertions
 * show. The hub's sensor fields and the AppState preferences are static and shared between tests,
 * so setup clears the temperature sensor and each test sets whatever else it reads.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** What a choice in the sensor dialogs does: which entry is taken, what is stored, and when "none" switches off. */
@RunWith(RobolectricTestRunner.class)
public class SensorChoiceRulesTest {

	/**
	 * Display names of the "none" entries, passed to matchSensorSelection as if they had been
	 * picked in a dialog.
	 */
	private static final String NONE_TEMPERATURE = "None, do not measure temperature";
	private static final String NONE_HUMIDITY = "None, do not measure humidity";

	@Before
	public void oneTemperatureSensor() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AppState.appContext = app;
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
		shadowOf(sensor).setName("Ambient temperature");
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		// Cleared so that a sensor left in the hub by an earlier test cannot satisfy the waits
		// below.
		SensorHub.temperatureSensor = null;
		// Checks the fixture itself: the one sensor is listed under type 1 and nothing under type
		// 2.
		assertEquals(List.of("Ambient temperature"), SensorRegistry.getSensors(app, 1));
		assertEquals(List.of(), SensorRegistry.getSensors(app, 2));
	}

	@Test
	public void chosenSensorIsStoredAndSwitchedIn() throws Exception {
		// A real sensor name returns true and is stored as the temperature preference; the hub
		// takes the sensor in off this thread, hence the polling below.
		assertTrue(SensorRegistry.matchSensorSelection(1, "Ambient temperature", true));
		assertEquals("Ambient temperature", AppState.sensorPreferredAmbientTemperature);
		// Polls up to 50 times at 100 ms, about 5 s, for the hub to hold a TemperatureSensorEntry.
		for (int i = 0; i < 50 && !(SensorHub.temperatureSensor instanceof TemperatureSensorEntry); i++)
			Thread.sleep(100);
		assertTrue(SensorHub.temperatureSensor instanceof TemperatureSensorEntry);
		// a name is matched within its own type only
		assertFalse(SensorRegistry.matchSensorSelection(2, "Ambient temperature", false));
	}

	@Test
	public void noneIsStoredOnlyWhereSensorsOfTheTypeExist() throws Exception {
		// Picking "none" returns false, yet the marker NONE_DO_NOT_MEASURE is stored because a
		// temperature sensor exists.
		assertFalse(SensorRegistry.matchSensorSelection(1, NONE_TEMPERATURE, true));
		assertEquals("NONE_DO_NOT_MEASURE", AppState.sensorPreferredAmbientTemperature);
		// with no humidity sensor nothing is stored, so one found later brings the dialog back
		AppState.sensorPreferredRelativeHumidity = "Old sensor";
		assertFalse(SensorRegistry.matchSensorSelection(2, NONE_HUMIDITY, true));
		assertNull(AppState.sensorPreferredRelativeHumidity);
	}

	@Test
	public void storedNoneSwitchesOffWithoutAsking() throws Exception {
		SensorHub.temperatureSensor = new TemperatureSensorEntry(null, "Ambient temperature");
		AppState.sensorPreferredAmbientTemperature = "NONE_DO_NOT_MEASURE";
		// run() is called on this thread rather than start(); the hub may be cleared only later,
		// so the test polls for null for up to about 5 s.
		new SensorRefreshThread(1, null, false).run();
		for (int i = 0; i < 50 && SensorHub.temperatureSensor != null; i++)
			Thread.sleep(100);
		assertNull(SensorHub.temperatureSensor);
	}

	@Test
	public void aFailedRescanOrSwitchLeavesTheLocksFree() {
		// past the 5 s between scans, the sensor service cannot be had
		ReflectionHelpers.setStaticField(SensorRegistry.class, "lastScanTime", 0L);
		// Every getSystemService call on this context throws, so the rescan fails while
		// SensorRegistry.lock is held.
		Context failing = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Object getSystemService(String name) {
				throw new IllegalStateException("no sensor service");
			}
		};
		try {
			SensorRegistry.getSensors(failing, 1);
			fail("the rescan fails");
		} catch (IllegalStateException expected) {
		}
		// The lock must be released on the failure path too; otherwise any later caller taking it
		// would wait.
		assertFalse(SensorRegistry.lock.isLocked());

		// the sensor in use fails to stop when another is chosen
		StartStopTask stuck = new StartStopTask("Ambient temperature") {
			protected boolean doStart() {
				return true;
			}

			protected void doStop() {
				throw new IllegalStateException("the sensor does not answer");
			}
		};
		// Started first so that the switch finds a running task to stop.
		stuck.start();
		SensorHub.temperatureSensor = stuck;
		try {
			// The switch stops the current temperature task; doStop throws, and the exception
			// comes out of run() to the test.
			new SensorSwitchThread(1, null).run();
			fail("the switch fails");
		} catch (IllegalStateException expected) {
		}
		// The same rule holds for SensorHub.lock: it is free again after the switch threw.
		assertFalse(SensorHub.lock.isLocked());
	}
}
