/*
 * Drawer entry that stops the controller service, then posts messages 34 and 37 in that order.
 */
package com.torvofen;

final class StopMonitoringAction
extends DrawerEntry {
    public StopMonitoringAction() {
    }

    @Override
    public final void execute() {
        AppState.stopControllerService(false);
        SessionController.postMessage(34, null, false);
        SessionController.postMessage(37, null, false);
    }
}
