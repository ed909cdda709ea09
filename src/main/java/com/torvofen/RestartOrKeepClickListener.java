/*
 * Dialog click handler whose fixed action code picks one of three effects, whichever button was
 * pressed.
 */
package com.torvofen;

import android.content.DialogInterface;

/**
 * The action picks the behaviour: 0 reposts message 12, 1 drops the pending new encryption password, and any other value
 * cancels the alarm notification.
 */
final class RestartOrKeepClickListener implements DialogInterface.OnClickListener {
    public final int action;

    public RestartOrKeepClickListener(int action) { this.action = action; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    switch(action) {
        case 0:
            // Clearing queued type-12 messages before posting keeps the new one from joining older
            // ones of the same type.
            AppState.removeMessagesOfType(12);
            SessionController.postMessage(12, null, false);
            return;
        case 1:
            // Drops only the pending password; a key already in use stays.
            crypto.EncryptionKeys.unsetNewEncryptionPassword();
            return;

        default:
            AppState.cancelAlarmNotification();
        return;
        }
    }
}
