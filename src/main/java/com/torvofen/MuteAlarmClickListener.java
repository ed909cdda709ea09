/*
 * View click handler that holds no state and cancels the alarm notification, ignoring the clicked
 * view.
 */
package com.torvofen;

import android.view.View;

/**
 * Click handler whose only effect is cancelling the alarm notification.
 */
final class MuteAlarmClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) { AppState.cancelAlarmNotification(); }

    public MuteAlarmClickListener() {}
}
