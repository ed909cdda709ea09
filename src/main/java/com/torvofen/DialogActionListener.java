/*
 * Dialog click handler that chooses by action code. It can accept the first-start dialog, turn off
 * the audio transmission alarm, start encryption removal on a new thread, stop the controller
 * service and post messages, or only cancel the alarm notification.
 */
package com.torvofen;

import android.content.DialogInterface;

final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;

    public DialogActionListener(int action) { this.action = action; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                AppState.firstStartupAlertDialogAcceptedVersion = 1;
                AppState.savePreferences();
                return;
            case 1:
                AppState.cancelAlarmNotification();
                // The notification is cancelled and the flag cleared before saving, so the
                // preference records the alarm as off.
                AppState.audioTransmissionAlarm = false;
                AppState.savePreferences();
                return;
            case 2:
                // Runs on its own thread, so the click returns without waiting for the removal.
                new Thread(new EncryptionRemovalTask()).start();
                return;
            case 3:
                AppState.cancelAlarmNotification();
                AppState.stopControllerService(false);
                // Messages 34 and then 36 are posted in this order, after the service stop has
                // been requested.
                SessionController.postMessage(34, null, false);
                SessionController.postMessage(36, null, false);
                return;
            default:
                AppState.cancelAlarmNotification();
                return;
        }
    }
}
