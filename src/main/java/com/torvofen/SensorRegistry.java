/*
 * Keeps a cached list of sensor entries: platform ambient temperature and relative humidity
 * sensors, plus those UsbSensorScanner lists. The list is rescanned once it is more than 5 seconds
 * old. getSensors returns the names for one type, and matchSensorSelection turns a chosen name
 * into a SensorSwitchThread and can save it as the preference. The fair, reentrant lock guards the
 * cache and lets SensorRefreshThread hold it across both calls.
 */
package com.torvofen;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public final class SensorRegistry {
    /**
     * Entries of every type from the last scan; null until the first getSensors call.
     */
    private static Vector sensors;
    /**
     * Starts at 0, so the first getSensors call always scans; it is set after the scan ends, so
     * the 5 seconds count from then.
     */
    private static long lastScanTime;
    static ReentrantLock lock = new ReentrantLock(true);

    static Vector getSensors(Context context, int sensorType) {
        lock.lock();
        try {
            // rescan at most every 5 seconds
            if (System.currentTimeMillis() > lastScanTime + 5000L) {
                // The cache is replaced, not appended to. Entries go in platform temperature,
                // platform humidity, then USB order, which is the order the selection dialog lists
                // them.
                sensors = new Vector<>();
                Vector found;
                // SensorLock.manager is static and shared, so it is assigned inside this block.
                synchronized (SensorLock.class) {
                    found = new Vector<>();
                    SensorManager sensorManager = (SensorManager) context.getSystemService("sensor");
                    SensorLock.manager = sensorManager;
                    if (sensorManager != null) {
                        // ambient temperature sensors
                        List<Sensor> temperatureSensors = sensorManager.getSensorList(Sensor.TYPE_AMBIENT_TEMPERATURE);
                        if (temperatureSensors != null) {
                            for (Sensor sensor : temperatureSensors) {
                                StartStopTask entry = new TemperatureSensorEntry(sensor, sensor.getName());
                                // sensorType holds the sensor type (1 temperature, 2 humidity) that callers
                                // filter on.
                                entry.sensorType = 1;
                                found.add(entry);
                            }
                        }
                        // relative humidity sensors
                        List<Sensor> humiditySensors = SensorLock.manager.getSensorList(Sensor.TYPE_RELATIVE_HUMIDITY);
                        if (humiditySensors != null) {
                            for (Sensor sensor : humiditySensors) {
                                StartStopTask entry = new HumiditySensorEntry(sensor, sensor.getName());
                                entry.sensorType = 2;
                                found.add(entry);
                            }
                        }
                    }
                }
                for (StartStopTask entry : (Vector<StartStopTask>) found) {
                    sensors.add(entry);
                }
                // USB entries are filtered below by whatever sensorType they carry.
                for (StartStopTask entry : (Vector<StartStopTask>) UsbSensorScanner.listSensors()) {
                    sensors.add(entry);
                }
                lastScanTime = System.currentTimeMillis();
            }
            Vector names = new Vector<>();
            Vector all = sensors;
            if (all != null) {
                for (StartStopTask entry : (Vector<StartStopTask>) all) {
                    // Names are returned as stored, so two sensors sharing a name appear twice,
                    // and matchSensorSelection picks the first.
                    if (entry.sensorType == sensorType) {
                        names.add(entry.name);
                    }
                }
            }
            return names;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true only when a sensor of the given type has the given name; the none label starts
     * a switch with a null entry but returns false. Before any scan, or with a null name, nothing
     * happens.
     */
    static boolean matchSensorSelection(int sensorType, String sensorName, boolean persist) {
        lock.lock();
        boolean matched = false;
        if (sensors != null && sensorName != null) {
            String noneLabel;
            if (sensorType == 1) {
                noneLabel = AppState.getStringResource(R.string.ALERT_SENSOR_None_Do_Not_Measure_Temperature);
            } else if (sensorType == 2) {
                noneLabel = AppState.getStringResource(R.string.ALERT_SENSOR_None_Do_Not_Measure_Humidity);
            } else {
                throw new RuntimeException("Unknown Sensor Type");
            }
            // The name is compared with the localized none label, not with the stored
            // NONE_DO_NOT_MEASURE value.
            if (sensorName.equals(noneLabel)) {
                new SensorSwitchThread(sensorType, null).start();
            } else {
                for (StartStopTask entry : (Vector<StartStopTask>) sensors) {
                    if (entry.sensorType == sensorType && sensorName.equals(entry.name)) {
                        new SensorSwitchThread(sensorType, entry).start();
                        matched = true;
                        break;
                    }
                }
            }
            // With persist, a none choice is saved as NONE_DO_NOT_MEASURE only when sensors of
            // that type exist; otherwise the preference is cleared to null. Any other name is
            // saved even when no sensor matched it.
            if (persist) {
                if (sensorName.equals(noneLabel)) {
                    int available = 0;
                    for (StartStopTask entry : (Vector<StartStopTask>) sensors) {
                        if (entry.sensorType == sensorType) {
                            available++;
                        }
                    }
                    if (available > 0) {
                        SensorRegistry.setSensorSelection(sensorType, "NONE_DO_NOT_MEASURE");
                    } else {
                        SensorRegistry.setSensorSelection(sensorType, null);
                    }
                } else {
                    SensorRegistry.setSensorSelection(sensorType, sensorName);
                }
            }
        }
        lock.unlock();
        return matched;
    }

    /**
     * Writes the preference for type 1 or 2 and saves preferences; its caller holds lock.
     */
    private static void setSensorSelection(int sensorType, String value) {
        if (sensorType == 1) {
            AppState.sensorPreferredAmbientTemperature = value;
            AppState.savePreferences();
        } else if (sensorType == 2) {
            AppState.sensorPreferredRelativeHumidity = value;
            AppState.savePreferences();
        } else {
            throw new RuntimeException("Unknown Sensor Type");
        }
    }

    /**
     * Runs the refresh on a new SensorRefreshThread, so the caller does not block on the lock or
     * the scan.
     */
    public static void startSensorRefresh(int sensorType, BabyPhone babyPhone, boolean forceRefresh) {
        new SensorRefreshThread(sensorType, babyPhone, forceRefresh).start();
    }
}
