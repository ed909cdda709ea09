/*
 * Stand-in for a sensor function of the Yoctopuce USB sensor library (YSensor.FindSensor and
 * get_currentValue), which is not served. It reads the values that the host gives UsbBridge.
 */
package sensorbridge;

public final class SensorReading {
    private final String functionId;

    private SensorReading(String functionId) {
        this.functionId = functionId;
    }

    /**
     * functionId is "<module serial>.<function>", e.g. "METEOMK1-12345.humidity".
     */
    public static SensorReading parse(String functionId) {
        return new SensorReading(functionId);
    }

    /**
     * The current value of the function.
     */
    public Double getCurrentValue() throws SensorException {
        Double value = UsbBridge.read(functionId);
        if (value == null)
            throw new SensorException("Sensor " + functionId + " is not online");
        return value;
    }
}
