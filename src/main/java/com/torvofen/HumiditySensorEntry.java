/*
 * Forwards each humidity sensor event to SensorHub as a double reading.
 */
package com.torvofen;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Built-in relative humidity sensor (type 12). Each reading, in percent, goes to SensorHub.
 */
final class HumiditySensorEntry extends SensorEventSource {
    HumiditySensorEntry(Sensor sensor, String name) {
        super(sensor, name);
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Only the first value of the event array is used, widened from float to double with no
        // conversion.
        SensorHub.onSensorValue(this, (double) event.values[0]);
    }
}
