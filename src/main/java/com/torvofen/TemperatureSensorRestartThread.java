/*
 * Thread that, while holding SensorHub.lock, stops the temperature sensor and starts the sensors
 * again, doing nothing when no temperature sensor exists.
 */
package com.torvofen;

/**
 * Restarts the temperature sensor under SensorHub.lock, e.g. after a unit change.
 */
final class TemperatureSensorRestartThread extends Thread {
    @Override
    public final void run() {
        SensorHub.lock.lock();

        if (SensorHub.temperatureSensor != null) {
        	SensorHub.temperatureSensor.stop();
        	SensorHub.startSensors(true, false);
        }

        SensorHub.lock.unlock();
    }

    public TemperatureSensorRestartThread() {
    }
}
