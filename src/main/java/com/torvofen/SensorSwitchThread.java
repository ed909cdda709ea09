/*
 * Swaps the temperature sensor (type 1) or humidity sensor (type 2) in SensorHub while holding its
 * lock. The old task is stopped, listeners see "..." for a new task or "NULL" for none, and the
 * new task is stored. Any other type throws.
 */
package com.torvofen;

final class SensorSwitchThread extends Thread {
    final StartStopTask sensor;
    final int sensorType;

    SensorSwitchThread(int sensorType, StartStopTask sensor) {
        super();
        this.sensorType = sensorType;
        this.sensor = sensor;
    }

    @Override
    public final void run() {
        SensorHub.lock.lock();
        try {
            StartStopTask task = this.sensor;
            int type = this.sensorType;
            if (type == 1) {
                if (SensorHub.temperatureSensor != null) {
                    SensorHub.temperatureSensor.stop();
                }

                if (task != null) {
                    SensorHub.notifyTemperature("...");
                } else {
                    SensorHub.notifyTemperature("NULL");
                }

                // Stored before startSensors runs because startSensors reads the field; a null
                // task leaves the slot empty and starts nothing.
                SensorHub.temperatureSensor = task;
                if (task != null) {
                    SensorHub.startSensors(true, false);
                }
            } else if (type == 2) {
                if (SensorHub.humiditySensor != null) {
                    SensorHub.humiditySensor.stop();
                }

                if (task != null) {
                    SensorHub.notifyHumidity("...");
                } else {
                    SensorHub.notifyHumidity("NULL");
                }

                SensorHub.humiditySensor = task;
                if (task != null) {
                    SensorHub.startSensors(false, true);
                }
            } else {
                throw new RuntimeException("Unknown Sensor Type");
            }
        } finally {
            SensorHub.lock.unlock();
        }
    }
}
