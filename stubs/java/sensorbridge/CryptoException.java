/*
 * Stand-in for the exception of the Yoctopuce USB sensor library (YAPI_Exception), which is not
 * served. UsbBridge.init and UsbBridge.start throw it when the USB host cannot be used.
 */
package sensorbridge;

public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
