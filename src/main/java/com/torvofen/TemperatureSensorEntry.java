/*
 * Forwards each ambient temperature event to SensorHub as a double reading.
 */
package com.torvofen;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Built-in ambient temperature sensor (type 13). Each reading, in degrees Celsius, goes to
 * SensorHub.
 */
final class TemperatureSensorEntry extends SensorEventSource {
    TemperatureSensorEntry(Sensor sensor, String name) {
        super(sensor, name);
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Only values[0] is read, widened from float, with no conversion done here.
        SensorHub.onSensorValue(this, (double) event.values[0]);
    }
}
