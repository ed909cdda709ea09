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
     * true: shows the multi-snapshot bar in semi-transparent grey (alpha 170 of 255) and an
     * "xx:xx:xx" placeholder. false: shows the single progress bar and "xx:xx".
     */
    final void updateTimeDisplay(boolean bl) {
        if (bl) {
            if (this.phone.receiverProgressBar != null) {
                this.phone.receiverProgressBar.setVisibility(4);
            }
            if (this.phone.receiverMultiProgressBar != null) {
                this.phone.receiverMultiProgressBar.setBackgroundColor(Color.argb((int)170, (int)170, (int)170, (int)170));
                this.phone.receiverMultiProgressBar.setVisibility(0);
            }
            if (this.phone.snapshotTimeText != null) {
                this.phone.snapshotTimeText.setText("xx:xx:xx");
                this.phone.snapshotTimeText.setVisibility(0);
            }
        } else {
            if (this.phone.receiverProgressBar != null) {
                this.phone.receiverProgressBar.setVisibility(0);
            }
            if (this.phone.receiverMultiProgressBar != null) {
                this.phone.receiverMultiProgressBar.setVisibility(4);
            }
            if (this.phone.snapshotTimeText != null) {
                this.phone.snapshotTimeText.setText("xx:xx");
                this.phone.snapshotTimeText.setVisibility(0);
            }
        }
    }

    final void takeSnapshot(boolean bl, boolean bl2) {
        // bl2 skips the paused-camera check. The recursive call below passes true, so it recurses
        // only once.
        if (AppState.isCameraPaused && !bl2) {
            if (AppState.showWarningBeforeWakingSenderForCameraSnapshot) {
                String string = String.valueOf((boolean)bl);
                // bl is passed as text so the dialog can resume the right snapshot mode.
                DialogHelper.show(this.phone, 1020, string, null);
            } else {
                AppState.enqueueCommand("sendControlMessageRequestActivityForeground", null);
                this.takeSnapshot(bl, true);
            }
        } else {
            if (!bl) {
                AppState.enqueueCommand("videoTakeSnapshot", null);
            } else {
                AppState.enqueueCommand("videoTakeMultipleSnapshots", null);
            }
            this.updateTimeDisplay(bl);
        }
    }
}
