/*
 * Waits 1.3 seconds after a click. If no snapshot was taken in the last 800 ms, it posts message
 * 32 with the double-click toast text, formatted with videoReceiverSnapshotDurationMs.
 */
package com.torvofen;

final class DoubleClickToastThread extends Thread {
    final SnapshotController controller;

    DoubleClickToastThread(SnapshotController snapshotController) {
        this.controller = snapshotController;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(1300L);
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }
        long now = System.currentTimeMillis();
        if (now - controller.lastSnapshotTime > 800L) {
            // Whole seconds by integer division, so 5500 ms shows as 5.
            String seconds = String.valueOf(AppState.videoReceiverSnapshotDurationMs / 1000L);
            String message = controller.phone.getString(R.string.TOAST_DOUBLE_CLICK_MULTIPLE_SNAPSHOTS, seconds);
            SessionController.postMessage(32, message, false);
        }
    }
}
