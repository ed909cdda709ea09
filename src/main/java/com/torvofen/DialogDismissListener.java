/*
 * Dialog button listener whose click ends in cancelling the alarm notification, whatever button
 * was pressed and whatever action code it holds.
 */
package com.torvofen;

import android.content.DialogInterface;

final class DialogDismissListener
        implements DialogInterface.OnClickListener {
    /**
     * Cases 0, 1 and 2 each return after the same call, and any other value reaches that call
     * after the switch.
     */
    public final int action;

    public DialogDismissListener(int action) {
        this.action = action;
    }

    /**
     * Every action, including ones not listed, cancels the alarm notification.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (action) {
            case 0: {
                AppState.cancelAlarmNotification();
                return;
            }
            case 1: {
                AppState.cancelAlarmNotification();
                return;
            }
            case 2: {
                AppState.cancelAlarmNotification();
                return;
            }
        }
        AppState.cancelAlarmNotification();
    }
}
