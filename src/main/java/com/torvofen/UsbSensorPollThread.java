/*
 * Background poller for a UsbSensorDevice that sends its current value to SensorHub until running
 * is cleared.
 */
package com.torvofen;

import sensorbridge.SensorException;

/**
 * Starts itself from the constructor. Every 6 s it forwards the device reading; a SensorException
 * is forwarded as null. After running is cleared, the loop can take up to 6 s to exit.
 */
final class UsbSensorPollThread extends Thread {
    final UsbSensorDevice owner;
    /**
     * volatile, so a clear from another thread is seen at the loop's next check.
     */
    volatile boolean running = true;

    UsbSensorPollThread(UsbSensorDevice usbSensorDevice) {
        this.owner = usbSensorDevice;
        this.start();
    }

    @Override
    public final void run() {
        while (this.running) {
            UsbSensorDevice usbSensorDevice = this.owner;
            // When the device has no reading object, the cycle only sleeps; a failed read sends
            // null instead of skipping the cycle.
            if (usbSensorDevice.reading != null) {
                try {
                    SensorHub.onSensorValue(usbSensorDevice, usbSensorDevice.reading.getCurrentValue());
                }
                catch (SensorException sensorException) {
                    SensorHub.onSensorValue(usbSensorDevice, null);
                }
            }
            try {
                Thread.sleep(6000L);
            }
            catch (InterruptedException interruptedException) {
                // An interrupt does not end the loop; only clearing running does.
                interruptedException.printStackTrace();
            }
        }
    }
}
