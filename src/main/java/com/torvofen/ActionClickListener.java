/*
 * Handles a dialog button click by its action code. Action 0 stops the controller service and
 * finishes the dialog's activity. Action 1 cancels the alarm notification and opens the app store.
 * Any other action sets the temperature unit from the index held in the Vector. Exceptions from
 * the activity calls are swallowed, so a detached dialog does nothing further.
 */
package com.torvofen;

import android.content.DialogInterface;

import java.util.Vector;

/**
 * target is a DialogHelper for actions 0 and 1. Otherwise it is a Vector whose first
 * element holds the chosen index.
 */
final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    final Object target;

    public ActionClickListener(int action, Object target) { this.action = action; this.target = target; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(action) {
            case 0:
                AppState.stopControllerService(true);
                try {
                    ((DialogHelper) target).getActivity().finish();
                } catch (Exception exception1) {
                }
                return;

            case 1:
                AppState.cancelAlarmNotification();
                try {
                    ((BabyPhone) ((DialogHelper) target).getActivity()).openAppStore(null);
                } catch (Exception exception) {
                }
                return;

            default:
                // A stored index of 1 selects unit 2, and any other index, such as 0, selects unit
                // 1. The clicked button's which value is not consulted.
                if (((Integer) ((Vector) target).get(0)).intValue() == 1)
                    SensorHub.setTemperatureUnit(2, true);
                else
                    SensorHub.setTemperatureUnit(1, true);
        }
    }
}
