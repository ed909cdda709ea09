/*
 * Stand-in for the exception of the Yoctopuce USB sensor library (YAPI_Exception) under the second
 * package name the app uses. SensorReading.doStop throws it when a sensor cannot be read.
 */
package device;

public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
