/*
 * Stand-in for the USB host part of the Yoctopuce USB sensor library (YAPI.EnableUSBHost,
 * YAPI.RegisterHub("usb") and the device arrival glue), which is not served. No USB protocol is
 * spoken here: the host (the start command or a test) says which modules are plugged in and what
 * they measure.
 *
 *   UsbBridge.plugIn(deviceName, serial)   the UsbDevice named deviceName (UsbDevice.getDeviceName())
 *                                          is the module with this serial, e.g. "METEOMK1-12345"
 *   UsbBridge.setValue(functionId, value)  the reading of "<serial>.temperature" (degrees Celsius)
 *                                          or "<serial>.humidity" (percent)
 *   UsbBridge.unplug(deviceName)           the module is gone; its readings fail
 *
 * A registered UsbSensorDevice is told its module serial through setModuleSerial, at once or when its
 * module is plugged in.
 */
package sensorbridge;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.torvofen.UsbSensorDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UsbBridge {
    private static final Map<String, String> serials = new HashMap<>();
    private static final Map<String, Double> values = new HashMap<>();
    private static final Map<UsbSensorDevice, String> registered = new HashMap<>();
    private static Context context;
    private static boolean started;

    private UsbBridge() {
    }

    public static synchronized void init(Context ctx) throws SensorException {
        if (ctx == null)
            throw new SensorException("USB host not available without a context");
        context = ctx;
    }

    public static synchronized void start() throws SensorException {
        if (context == null)
            throw new SensorException("USB host not enabled");
        started = true;
    }

    public static void register(UsbDevice device, UsbSensorDevice owner) {
        String serial;
        synchronized (UsbBridge.class) {
            registered.put(owner, device.getDeviceName());
            serial = started ? serials.get(device.getDeviceName()) : null;
        }
        if (serial != null)
            owner.setModuleSerial(serial);
    }

    public static synchronized void unregister(UsbDevice device, UsbSensorDevice owner) {
        registered.remove(owner);
    }

    public static void plugIn(String deviceName, String serial) {
        List<UsbSensorDevice> owners = new ArrayList<>();
        synchronized (UsbBridge.class) {
            serials.put(deviceName, serial);
            if (started) {
                for (Map.Entry<UsbSensorDevice, String> e : registered.entrySet()) {
                    if (deviceName.equals(e.getValue()))
                        owners.add(e.getKey());
                }
            }
        }
        for (UsbSensorDevice owner : owners)
            owner.setModuleSerial(serial);
    }

    public static synchronized void unplug(String deviceName) {
        serials.remove(deviceName);
    }

    public static synchronized void setValue(String functionId, double value) {
        values.put(functionId, value);
    }

    /**
     * The value of a function of a plugged-in module, or null when the module is not plugged in or
     * has no such function.
     */
    static synchronized Double read(String functionId) {
        int dot = functionId.indexOf('.');
        String serial = dot < 0 ? functionId : functionId.substring(0, dot);
        if (!started || !serials.containsValue(serial))
            return null;
        return values.get(functionId);
    }
}
