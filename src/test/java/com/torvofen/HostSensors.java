/*
 * Turns the host's --sensor, --usb and --battery inputs into Robolectric device state. input
 * parses the value and registers a shadow sensor or a shadow USB device only the first time a type
 * or serial appears. It keeps the readings and device paths in static maps, so they last across
 * inputs in the same run and later inputs only update them. The sensor branch also adds DELIVER to
 * the phone's tickers. On each tick, DELIVER pushes the stored readings to the app's listeners, at
 * most once per 500 ms as tracked by lastDelivery.
 */
package com.torvofen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import sensorbridge.UsbBridge;

/**
 * The host's part for the built-in sensors (--sensor), USB sensors (--usb) and the battery (--battery, as the battery-changed broadcast).
 *
 * <pre>
 *   --sensor temperature=21.3,humidity=45.2   built-in sensors of type 13 (ambient temperature, °C) and 12
 *                                            (relative humidity, %) with these readings, sent to the app's
 *                                            listeners every 0.5 s; set:sensor=temperature=25 changes a reading
 *   --usb 24:METEOMK1-12345,temperature=22.5,humidity=51
 *                                            plugs in a Yoctopuce module (vendor 9440, product 11, 24, 40 or 53)
 *                                            with this serial, measuring these values
 *   --battery 14[,charging]                   the battery level in percent, unplugged unless "charging", as the
 *                                            sticky ACTION_BATTERY_CHANGED broadcast
 * </pre>
 */
final class HostSensors {

	/** The built-in sensors by type, and their readings. */
	private static final Map<Integer, Sensor> sensors = new LinkedHashMap<>();
	/**
	 * input writes this together with sensors, so every type that DELIVER walks has a reading; a
	 * later input for the same type only overwrites the float.
	 */
	private static final Map<Integer, Float> readings = new LinkedHashMap<>();
	/**
	 * Maps a serial to its device path, so plugging in a known serial again reuses the path and
	 * builds no new UsbDevice; its size numbers the next path.
	 */
	private static final Map<String, String> usbDevices = new LinkedHashMap<>();
	/**
	 * The wall-clock time in ms of the last delivery; it starts at 0, so the first tick always
	 * delivers.
	 */
	private static long lastDelivery;

	private HostSensors() {
	}

	static void input(Phone phone, String name, String value) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		switch (name) {
			case "sensor": {
				SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
				for (String part : value.split(",")) {
					// Splitting at the first '=' only turns "temperature=21.3" into
					// ["temperature", "21.3"]; a part without '=' has no kv[1] and throws.
					String[] kv = part.split("=", 2);
					// The two names become types 13 and 12; any other key must be the numeric type
					// itself (e.g. "5=300" gives type 5), otherwise parseInt throws
					// NumberFormatException.
					int type = kv[0].equals("temperature") ? Sensor.TYPE_AMBIENT_TEMPERATURE
							: kv[0].equals("humidity") ? Sensor.TYPE_RELATIVE_HUMIDITY : Integer.parseInt(kv[0]);
					if (!sensors.containsKey(type)) {
						Sensor sensor = ShadowSensor.newInstance(type);
						shadowOf(sensor).setName(type == Sensor.TYPE_AMBIENT_TEMPERATURE ? "Ambient temperature"
								: type == Sensor.TYPE_RELATIVE_HUMIDITY ? "Relative humidity" : "Sensor " + type);
						shadowOf(manager).addSensor(sensor);
						sensors.put(type, sensor);
					}
					readings.put(type, Float.parseFloat(kv[1]));
				}
				// The contains check keeps DELIVER from being added again on every --sensor input.
				if (!phone.tickers.contains(DELIVER))
					phone.tickers.add(DELIVER);
				break;
			}
			case "usb": {
				String[] parts = value.split(",");
				// "24:METEOMK1-12345" gives product "24" and serial "METEOMK1-12345"; a value
				// without ':' has no product[1] and throws.
				String[] product = parts[0].split(":", 2);
				String serial = product[1];
				String deviceName = usbDevices.get(serial);
				if (deviceName == null) {
					// Paths start at 002: the first device gets /dev/bus/usb/001/002 and the
					// second gets 001/003.
					deviceName = "/dev/bus/usb/001/" + String.format("%03d", usbDevices.size() + 2);
					// The product id comes from the prefix, and the product name is the serial cut
					// at its first '-' ("METEOMK1-12345" gives "METEOMK1"); the serial reader
					// returns the serial to any package.
					UsbDevice device = new UsbDevice.Builder(deviceName, 9440, Integer.parseInt(product[0]), 0, 0, 0,
							"Yoctopuce", serial.replaceAll("-.*", ""), "1.0", new UsbConfiguration[0], serial,
							false, false, false, false, false).build(new IUsbSerialReader.Stub() {
								@Override
								public String getSerial(String packageName) {
									return serial;
								}
							});
					shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
					usbDevices.put(serial, deviceName);
				}
				// Each later part is stored under "serial.name", e.g. "METEOMK1-12345.temperature"
				// = 22.5, and all of them are set before plugIn is called.
				for (int i = 1; i < parts.length; i++) {
					String[] kv = parts[i].split("=", 2);
					UsbBridge.setValue(serial + "." + kv[0], Double.parseDouble(kv[1]));
				}
				// This call runs on every --usb input, including repeats of a serial already
				// known.
				UsbBridge.plugIn(deviceName, serial);
				break;
			}
			case "battery": {
				String[] parts = value.split(",");
				// Anything but exactly "charging" in the second field, or no second field at all,
				// means unplugged and discharging.
				boolean charging = parts.length > 1 && parts[1].equals("charging");
				Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
				intent.putExtra(BatteryManager.EXTRA_PRESENT, true);
				// The level is out of a scale of 100, so "14" reads as 14 %.
				intent.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(parts[0]));
				intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
				intent.putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
				intent.putExtra(BatteryManager.EXTRA_STATUS,
						charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
				// A sticky broadcast stays stored, so a receiver registered later for
				// ACTION_BATTERY_CHANGED still gets the last level.
				app.sendStickyBroadcast(intent);
				break;
			}
			default:
				throw new IllegalArgumentException("unknown input " + name);
		}
	}

	/** Sends each built-in sensor's reading to the listeners registered for it, every 0.5 s. */
	private static final Runnable DELIVER = () -> {
		// Ticks within 500 ms of the last delivery return at once; with lastDelivery at 1000, a
		// tick at 1400 is skipped and one at 1500 delivers.
		if (System.currentTimeMillis() - lastDelivery < 500)
			return;
		lastDelivery = System.currentTimeMillis();
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		for (Map.Entry<Integer, Sensor> e : sensors.entrySet()) {
			// Each sensor gets one event carrying a single-value array and a System.nanoTime
			// timestamp.
			shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(e.getValue()).setValues(new float[] { readings.get(e.getKey()) })
					.setTimestamp(System.nanoTime()).build(), e.getValue());
		}
	};
}
