package com.torvofen;

import android.content.DialogInterface;

final class DialogDismissListener
        implements DialogInterface.OnClickListener {
    public final int buttonIndex;

    public DialogDismissListener(int buttonIndex) {
        this.buttonIndex = buttonIndex;
    }

    /**
     * Every buttonIndex, including ones not listed, cancels the alarm notification.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (buttonIndex) {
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
