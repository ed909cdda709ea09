/*
 * Static hub that shares one temperature and one humidity StartStopTask among the registered
 * SensorDisplayListener objects. Sensors are started only while listeners exist, and are stopped
 * and dropped once none remain. Readings arrive through onSensorValue, are rounded to half steps
 * and formatted by temperatureUnit, then broadcast both as messages 24 and 25 and to every
 * listener. A single fair reentrant lock guards all of this state, which lets the notify methods
 * lock again from inside onSensorValue and from SensorSwitchThread.
 */
package com.torvofen;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

final class SensorHub {
    static StartStopTask temperatureSensor = null;
    static StartStopTask humiditySensor = null;
    static HashSet listeners = new HashSet();
    static ReentrantLock lock = new ReentrantLock(true);
    public static final int MODE_NONE = 0;

    /**
     * 1 formats Celsius and 2 Fahrenheit; 0 or any other value yields "NA".
     */
    private static int temperatureUnit;
    /**
     * One shared formatter with one decimal place, used only while lock is held.
     */
    private static DecimalFormat format = new DecimalFormat("0.0");

    static void startSensors(boolean tempEnabled, boolean humEnabled) {
        lock.lock();
        try {
            // With no listeners nothing starts, and no missing-sensor message is posted.
            if(listeners.size() > 0) {
                if (humEnabled) {
                    StartStopTask sensor = humiditySensor;
                    if (sensor == null) {
                        // A missing sensor replaces any queued message 23 (or 22 for temperature)
                        // with a fresh one.
                        AppState.removeMessagesOfType(23);
                        SessionController.postMessage(23, null, false);
                    } else if (!sensor.started) {
                        // Humidity starts through doStart inside the sensor's own monitor with a
                        // re-check, and is marked started only when doStart returns true.
                        // Temperature uses start() instead.
                        synchronized(sensor) {
                            if (!sensor.started && sensor.doStart()) {
                                sensor.started = true;
                            }
                        }
                    }
                }
                if (tempEnabled) {
                    StartStopTask sensor = temperatureSensor;
                    if (sensor == null) {
                        AppState.removeMessagesOfType(22);
                        SessionController.postMessage(22, null, false);
                    } else if (!sensor.started) {
                        sensor.start();
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    static void stopSensorsIfIdle() {
        lock.lock();
        try {
            // Nulling both fields means the next startSensors posts the missing-sensor messages
            // again.
            if(listeners.size() == 0) {
                StartStopTask sensor = SensorHub.temperatureSensor;
                if(sensor != null) {
                    sensor.stop();
                    SensorHub.temperatureSensor = null;
                }

                sensor = SensorHub.humiditySensor;
                if(sensor != null) {
                    sensor.stop();
                    SensorHub.humiditySensor = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public static int getTemperatureUnit() {
        return temperatureUnit;
    }

    static void notifyTemperature(String temp) {
        lock.lock();
        // Removing queued message 24 first keeps only the newest reading pending.
        AppState.removeMessagesOfType(24);
        SessionController.postMessage(24, temp, false);
        for (Object listener : listeners) {
            ((SensorDisplayListener) listener).showTemperature(temp);
        }

        lock.unlock();
    }

    static void notifyHumidity(String humidity) {
        lock.lock();
        AppState.removeMessagesOfType(25);
        SessionController.postMessage(25, humidity, false);
        for (Object listener : listeners) {
            ((SensorDisplayListener) listener).showHumidity(humidity);
        }
        lock.unlock();
    }

    public static void onSensorValue(StartStopTask sensor, Double value) {
        SensorHub.lock.lock();
        if(sensor.equals(SensorHub.temperatureSensor)) {
            // Null becomes "NULL" and the notAvailable marker becomes "NA". The sensor is compared
            // to both fields separately, so one task installed in both slots reports twice.
            if(value == null) {
                notifyTemperature("NULL");
            } else if(value.equals(StartStopTask.notAvailable)) {
                notifyTemperature("NA");
            } else if(SensorHub.temperatureUnit != 0) {
                String temperature = null;
                double val = value.doubleValue();
                if(SensorHub.temperatureUnit == 1) {
                    // Rounds to the nearest half degree. For example, 21.3 becomes round(42.6) =
                    // 43, and 43/2 is "21.5°C"; in Fahrenheit 21.3 is 70.34, which becomes 141/2 =
                    // "70.5°F".
                    temperature = format.format(Math.round(val * 2.0D)/2.0D) + "\u00B0C";
                } else if(SensorHub.temperatureUnit == 2) {
                    temperature = format.format(Math.round(((val * 1.8D) + 32.0D) * 2.0D)/2.0D) + "\u00B0F";
                }
                if(temperature != null) {
                    notifyTemperature(temperature);
                } else {
                    notifyTemperature("NA");
                }
            } else {
                notifyTemperature("NA");
            }
        }
        if (sensor.equals(SensorHub.humiditySensor)) {
            if(value == null) {
                notifyHumidity("NULL");
            } else if(value.equals(StartStopTask.notAvailable)) {
                notifyHumidity("NA");
            } else {
                // For example, 45.76 becomes round(91.52) = 92, and 92/2 is "46.0%".
                notifyHumidity(format.format(Math.round(value * 2.0D)/2.0D) + "%");
            }
        }

        SensorHub.lock.unlock();
    }

    public static void setTemperatureUnit(int unit, boolean save) {
        lock.lock();
        // Acts only on a real change: listeners see "..." while a TemperatureSensorRestartThread
        // restarts the temperature sensor.
        if(temperatureUnit != unit) {
            temperatureUnit = unit;
            if(save) {
                AppState.savePreferences();
            }

            notifyTemperature("...");
            new TemperatureSensorRestartThread().start();
        }
        lock.unlock();
    }


}
