/*
 * Queues a single or multiple snapshot command and switches the receiver's progress bars and time
 * text to match. When isCameraPaused is set, it first either shows dialog 1020 or queues
 * sendControlMessageRequestActivityForeground before the snapshot command. lastSnapshotTime is
 * read by DoubleClickToastThread.
 */
package com.torvofen;

import android.graphics.Color;
import android.view.View;

final class SnapshotController {
    final BabyPhone phone;
    long lastSnapshotTime;

    SnapshotController(BabyPhone babyPhone) {
        this.phone = babyPhone;
        this.lastSnapshotTime = 0L;
    }

    /**
     * Touches views, so it runs on the UI thread; a null view is skipped. Multiple mode shows the
     * multi bar on grey at alpha 170 of 255 with a three-field placeholder, and single mode the
     * plain bar with a two-field one.
     */
    final void updateTimeDisplay(boolean multiple) {
        if (multiple) {
            if (this.phone.receiverProgressBar != null) {
                this.phone.receiverProgressBar.setVisibility(View.INVISIBLE);
            }
            if (this.phone.receiverMultiProgressBar != null) {
                this.phone.receiverMultiProgressBar.setBackgroundColor(Color.argb(170, 170, 170, 170));
                this.phone.receiverMultiProgressBar.setVisibility(View.VISIBLE);
            }
            if (this.phone.snapshotTimeText != null) {
                this.phone.snapshotTimeText.setText("xx:xx:xx");
                this.phone.snapshotTimeText.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.phone.receiverProgressBar != null) {
                this.phone.receiverProgressBar.setVisibility(View.VISIBLE);
            }
            if (this.phone.receiverMultiProgressBar != null) {
                this.phone.receiverMultiProgressBar.setVisibility(View.INVISIBLE);
            }
            if (this.phone.snapshotTimeText != null) {
                this.phone.snapshotTimeText.setText("xx:xx");
                this.phone.snapshotTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    final void takeSnapshot(boolean multiple, boolean skipPauseCheck) {
        // The recursive call below passes skipPauseCheck true, so it recurses only once.
        if (AppState.isCameraPaused && !skipPauseCheck) {
            if (AppState.showWarningBeforeWakingSenderForCameraSnapshot) {
                String string = String.valueOf(multiple);
                // multiple is passed as text so the dialog can resume the right snapshot mode.
                DialogHelper.show(this.phone, 1020, string, null);
            } else {
                // This request is queued ahead of the snapshot command that the recursive call
                // queues.
                AppState.enqueueCommand("sendControlMessageRequestActivityForeground", null);
                this.takeSnapshot(multiple, true);
            }
        } else {
            if (!multiple) {
                AppState.enqueueCommand("videoTakeSnapshot", null);
            } else {
                AppState.enqueueCommand("videoTakeMultipleSnapshots", null);
            }
            this.updateTimeDisplay(multiple);
        }
    }
}
