/*
 * Stand-in for the exception of the Yoctopuce USB sensor library (YAPI_Exception), which is not
 * served. UsbBridge.init and UsbBridge.start throw it when the USB host cannot be used, and
 * SensorReading.getCurrentValue when a sensor cannot be read.
 */
package sensorbridge;

public class SensorException extends Exception {
    public SensorException(String message) {
        super(message);
    }
}
