/*
 * Shares one SensorManager across the sensor classes through a single static field.
 */
package com.torvofen;

import android.hardware.SensorManager;

/**
 * Holds the SensorManager that SensorRegistry obtains and SensorEventSource registers with. The
 * class object itself is the lock around its assignment.
 */
final class SensorLock {
    static SensorManager manager;
}
