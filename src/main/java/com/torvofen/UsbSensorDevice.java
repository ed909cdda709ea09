/*
 * Start/stop task for one channel of a USB sensor module. Starting initializes USB, registers this
 * task with the bridge for its device and creates a poll thread. Stopping signals that thread and
 * unregisters. setModuleSerial joins the module serial and the channel suffix into a parsed
 * reading.
 */
package com.torvofen;

import android.hardware.usb.UsbDevice;

public final class UsbSensorDevice extends StartStopTask {
    private UsbDevice device;

    UsbSensorDevice(String displayName, UsbDevice device, int sensorType, String typeSuffix) {
        super(displayName);
        this.device = device;
        this.sensorType = sensorType;
        this.channelSuffix = typeSuffix;
    }

    private UsbSensorPollThread reader;
    protected String channelSuffix;
    sensorbridge.SensorReading reading = null;

    @Override
    protected final boolean doStart() {
        UsbSensorScanner.initUsb();
        sensorbridge.UsbBridge.register(this.device, this);
        reader = new UsbSensorPollThread(this);
        return true;
    }

    public final void setModuleSerial(String serial) {
        if (serial != null) {
            // For example, serial "ABC" with suffix ".temperature" parses "ABC.temperature". A
            // null serial keeps the previous reading.
            reading = sensorbridge.SensorReading.parse(serial.concat(channelSuffix));
        }
    }

    @Override
    protected final void doStop() {
        UsbSensorPollThread reader = this.reader;
        if (reader != null) {
            // The poll thread is only signalled, not waited for, and the field is cleared so a
            // later start makes a new one.
            reader.running = false;
            this.reader = null;
        }
        sensorbridge.UsbBridge.unregister(device, this);
    }
}
