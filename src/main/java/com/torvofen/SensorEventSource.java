/*
 * Base for sensor-driven tasks. Starting registers this listener for its one sensor on the shared
 * SensorLock.manager at normal delay, and stopping unregisters it. Subclasses supply
 * onSensorChanged, and accuracy changes are ignored.
 */
package com.torvofen;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

abstract class SensorEventSource extends StartStopTask implements SensorEventListener {
    Sensor sensor;

    SensorEventSource(Sensor sensor, String name) {
        super(name);
        this.sensor = sensor;
    }

    @Override
    final protected boolean doStart() {
        SensorManager manager = SensorLock.manager;
        if (manager != null) {
            // The start result is the registration outcome, and it is false when no manager is
            // set.
            return manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        return false;
    }

    @Override
    final protected void doStop() {
        SensorManager manager = SensorLock.manager;
        if (manager != null) {
            // Unregistering the listener object detaches it from every sensor it was registered
            // for.
            manager.unregisterListener(this);
        }
    }

    @Override
    final public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
