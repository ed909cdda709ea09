/*
 * Handles battery-changed broadcasts by rounding the charge to a fraction in hundredths, and acts
 * on it only while a main session is active. On a sender device, each new level is reported
 * through reportLevel. When running unplugged, falling to 15% and then to 5% each raises one
 * warning; it is sent as a command on senders and posted as an alert otherwise. The two warning
 * flags reset only once the device is plugged in and above the matching threshold.
 */
package com.torvofen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/* Tracks the battery level, reports it while sending and warns when the
 * battery runs low while unplugged.
 */
public class BatteryChangedReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // Missing extras fall back to 1. Because the plugged value then defaults to non-zero,
            // a broadcast without it counts as plugged in.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 1); // 0 unplugged
            // A level of 37 on a scale of 100 becomes 0.37.
            batteryLevel = (double) Math.round((1.0 * level / scale) * 100) / 100;
            if (AppState.isInMainSession) {
                if (batteryLevel != lastReportedLevel) {
                    reportLevel();
                }
                if (plugged == 0) {
                    // && binds before ||, so this warns at 15% if the low warning has not been
                    // shown, or at 5% if the critical one has not. A drop from 0.12 to 0.04
                    // therefore warns twice, once for each.
                    if (batteryLevel <= 0.15 && !lowWarningShown
                            || batteryLevel <= 0.05 && !criticalWarningShown) {
                        if (AppState.isSender) AppState.enqueueCommand("sendString", "bW_" + batteryLevel);
                        else SessionController.postMessage(38,
                                    new String[]{
                                            AppState.getStringResource(R.string.ALERT_BATTERY_Title),
                                            AppState.getStringResource(R.string.ALERT_BATTERY_Message)
                                                    + " "
                                                    + Math.round(batteryLevel * 100) + "%"
                                    }, true);
                        if (batteryLevel <= 0.15) lowWarningShown = true;
                        if (batteryLevel <= 0.05) criticalWarningShown = true;
                    }
                } else {
                    if (batteryLevel > 0.15) {
                        lowWarningShown = false;
                    }
                    if (batteryLevel > 0.05) {
                        criticalWarningShown = false;
                    }
                }
            }
        }
    }

    public final void reportLevel() {
        // A level of -1 means no broadcast has arrived yet, so nothing is sent before a real level
        // is known.
        if (AppState.isSender && batteryLevel != -1) {
            AppState.enqueueCommand("sendString", "b_" + batteryLevel);
            lastReportedLevel = batteryLevel;
        }
    }

    private double batteryLevel = -1;
    private double lastReportedLevel = -1;
    private boolean lowWarningShown = false;
    private boolean criticalWarningShown = false;
}
