/*
 * Decides off the UI thread which temperature (type 1) or humidity (type 2) sensor to use, while
 * holding SensorRegistry.lock. It has three outcomes: switch to no sensor, keep a saved choice
 * that still names a present sensor, or post message 61. That message asks for a selection dialog
 * listing the none option followed by every sensor name.
 */
package com.torvofen;

import java.util.Vector;

final class SensorRefreshThread extends Thread {
    final BabyPhone phone;
    final int sensorType;
    final boolean forceRefresh;

    SensorRefreshThread(int sensorType, BabyPhone babyPhone, boolean forceRefresh) {
        this.sensorType = sensorType;
        this.forceRefresh = forceRefresh;
        this.phone = babyPhone;
    }

    @Override
    public final void run() {
        SensorRegistry.lock.lock();
        int type = this.sensorType;
        int selectedIndex = 1;
        String preferred;
        String noneLabel;
        int dialogId;
        if (type == 1) {
            preferred = AppState.sensorPreferredAmbientTemperature;
            noneLabel = AppState.getStringResource(R.string.ALERT_SENSOR_None_Do_Not_Measure_Temperature);
            dialogId = 1023;
        } else if (type == 2) {
            preferred = AppState.sensorPreferredRelativeHumidity;
            noneLabel = AppState.getStringResource(R.string.ALERT_SENSOR_None_Do_Not_Measure_Humidity);
            dialogId = 1025;
        } else {
            throw new RuntimeException("Unknown Sensor Type");
        }
        boolean force = this.forceRefresh;
        // Without force, a saved choice of no measurement, or finding no sensor of this type,
        // leads straight to a switch with a null entry.
        if (!force && preferred != null && preferred.equals("NONE_DO_NOT_MEASURE")) {
            new SensorSwitchThread(type, null).start();
        } else {
            BabyPhone babyPhone = this.phone;
            Vector vector = SensorRegistry.getSensors(babyPhone, type);
            // matchSensorSelection is consulted only without force and with a saved name; when
            // that name matches, it starts the switch itself, so no dialog is posted.
            if (!force && vector.size() <= 0) {
                new SensorSwitchThread(type, null).start();
            } else if (force || preferred == null || !SensorRegistry.matchSensorSelection(type, preferred, false)) {
                // dialog payload: entries separated by ";_:_;", followed by the selected index
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(noneLabel + ";_:_;");
                int count = 0;
                for (String name : (Vector<String>) vector) {
                    stringBuilder.append(name + ";_:_;");
                    count++;
                    if (preferred != null && preferred.equals(name)) {
                        selectedIndex = count;
                    }
                }
                int selection = count != 0 && (preferred == null || !preferred.equals("NONE_DO_NOT_MEASURE"))
                        ? selectedIndex : 0;
                // the dialog is shown on the main thread (message 61), as the app's other threads show theirs
                SessionController.postMessage(61, new Object[] {dialogId, stringBuilder.append(selection).toString(), String.valueOf(type)}, false);
            }
        }
        SensorRegistry.lock.unlock();
    }
}
