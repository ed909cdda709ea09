/*
 * Lists attached USB sensor modules with vendor id 9440 as UsbSensorDevice entries, one per
 * measured quantity. It also holds the one-time USB bridge initialization. The UsbManager is
 * fetched on first use and cached.
 */
package com.torvofen;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.Vector;

public final class UsbSensorScanner {
    static UsbManager usbManager;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void collectDevices(Vector found) {
        // With no app context yet, nothing is found, and the next call tries again.
        if (usbManager == null) {
            Context appContext = AppState.appContext;
            if (appContext != null) {
                usbManager = (UsbManager) appContext.getSystemService("usb");
            }
        }
        if (usbManager != null) {
            Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                // Logs every attached device at error level, including devices that do not match.
                Log.e("SensorYoctopuceDevices", device.toString());
                // Product ids 11, 40 and 53 each give one temperature entry. Id 24 gives two
                // entries on the same device: temperature as type 1 and humidity as type 2.
                if (device.getVendorId() == 9440) {
                    if (device.getProductId() == 11) {
                        found.add(new UsbSensorDevice("Yocto-Temperature", device, 1, ".temperature"));
                    }
                    if (device.getProductId() == 24) {
                        found.add(new UsbSensorDevice("Yocto-Meteo", device, 1, ".temperature"));
                        found.add(new UsbSensorDevice("Yocto-Meteo", device, 2, ".humidity"));
                    }
                    if (device.getProductId() == 40) {
                        // Products 40 and 53 get a display name with a note formatted with their
                        // vendor-product id.
                        found.add(new UsbSensorDevice("Yocto-Thermocouple " + AppState.getFormattedStringResource(R.string.ALERT_SENSOR_NOTE_EXPERIMENTAL_SUPPORT, "9440-40"), device, 1, ".temperature"));
                    }
                    if (device.getProductId() == 53) {
                        found.add(new UsbSensorDevice("Yocto-PT100 " + AppState.getFormattedStringResource(R.string.ALERT_SENSOR_NOTE_EXPERIMENTAL_SUPPORT, "9440-53"), device, 1, ".temperature"));
                    }
                }
            }
        }
    }

    /**
     * Retries on each call until init and start both succeed. A SensorException leaves the flag
     * false.
     */
    static synchronized void initUsb() {
        // Stays false if init or start throws SensorException, so every later call tries again
        // until both succeed.
        if (!usbInitialized) {
            try {
                sensorbridge.UsbBridge.init(AppState.appContext);
                sensorbridge.UsbBridge.start();
                usbInitialized = true;
            } catch (sensorbridge.SensorException e) {
            }
        }
    }

    /**
     * Synchronized on the class together with initUsb. Each call scans again and returns a new
     * Vector.
     */
    public static synchronized Vector listSensors() {
        Vector found;
        found = new Vector();
        collectDevices(found);
        return found;
    }

    private static boolean usbInitialized = false;
}
