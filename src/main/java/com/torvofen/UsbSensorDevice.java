package com.torvofen;

import android.hardware.usb.UsbDevice;

public final class UsbSensorDevice extends StartStopTask {
    private UsbDevice device;

    UsbSensorDevice(String displayName, UsbDevice device, int streamIndex, String typeSuffix) {
        super(displayName);
        this.device = device;
        // The stream index is stored in the inherited count field.
        this.count = streamIndex;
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

    public final void updateValue(String rawData) {
        if (rawData != null) {
            // The channel suffix is appended before parsing. Null input keeps the previous
            // reading.
            reading = sensorbridge.SensorReading.parse(rawData.concat(channelSuffix));
        }
    }

    @Override
    protected final void doStop() {
        // Copy to a local, then clear the field. Unregister runs even when no reader exists.
        UsbSensorPollThread reader = this.reader;
        if (reader != null) {
            reader.running = false;
            this.reader = null;
        }
        sensorbridge.UsbBridge.unregister(device, this);
    }
}
