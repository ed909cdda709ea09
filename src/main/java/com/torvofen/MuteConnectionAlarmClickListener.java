/*
 * View click handler that mutes the connection alarm by setting the shared muted flag and then
 * cancelling the alarm notification.
 */
package com.torvofen;

import android.view.View;

final class MuteConnectionAlarmClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // Pause is flagged before the alarm notification is cancelled.
        AppState.connectionAlarmMuted = true;
        AppState.cancelAlarmNotification();
    }

    public MuteConnectionAlarmClickListener() {}
}
