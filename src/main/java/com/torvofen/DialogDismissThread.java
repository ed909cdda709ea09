/*
 * Runs one of two background jobs, chosen by kind. Kind 0 watches an AlertDialog and dismisses it
 * once audio has played. Any other kind restarts the session of the given ControllerService with
 * argument 0, and does nothing if that service has no controller.
 */
package com.torvofen;

import android.app.AlertDialog;
import android.app.Dialog;

final class DialogDismissThread extends Thread {
    public final int kind;
    final Object target;

    public DialogDismissThread(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    final public void run() {
        switch (kind) {
        case 0:
            // polls until the timer was started less than a second ago, then dismisses the dialog
            Dialog dialog = (AlertDialog) target;
            // The loop also ends if something else dismisses the dialog, because isShowing() then
            // turns false.
            while (dialog != null && dialog.isShowing()) {
                if ((System.currentTimeMillis() - AppState.lastAudioPlayedTime) < 1000L) {
                    dialog.dismiss();
                    break;
                }
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and polling continues every 250 ms while the
                    // dialog shows.
                    e.printStackTrace();
                }
            }
            break;
        default:
            ControllerService service = (ControllerService) target;
            if (service.controller != null) {
                service.controller.restartSession(0);
            }
            break;
        }
    }
}
