/*
 * Reacts to the device shutdown broadcast by stopping the controller service and clearing the
 * main-session state.
 */
package com.torvofen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BabyPhone for ACTION_SHUTDOWN. When the device powers off, a running session is
 * ended the way the exit dialog ends it, and the stored session flag is cleared, so the next start
 * does not report the app as killed.
 */
final class ActionShutdownReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

        // Other actions are ignored, and nothing happens when neither a controller service exists
        // nor a main session is flagged.
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())
                && (AppState.controllerService != null || AppState.isInMainSession)) {
            AppState.stopControllerService(true);
            AppState.setInMainSession(false);
        }
    }
}
