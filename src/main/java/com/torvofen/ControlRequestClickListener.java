/*
 * On a dialog button click, queues the command sendControlMessageRequestActivityForeground. It
 * then asks the hosting BabyPhone activity's snapshot controller for one or several snapshots,
 * depending on the flag.
 */
package com.torvofen;

import android.content.DialogInterface;

final class ControlRequestClickListener implements DialogInterface.OnClickListener {
    final boolean multipleSnapshots;
    final DialogHelper host;

    ControlRequestClickListener(DialogHelper host, boolean multipleSnapshots) {
        this.host = host;
        this.multipleSnapshots = multipleSnapshots;
    }

    @Override
    final public void onClick(DialogInterface dialog, int which) {
        AppState.enqueueCommand("sendControlMessageRequestActivityForeground", null);
        // Any exception here is swallowed, so the click never propagates an error, including a
        // host that is no longer attached or is not a BabyPhone.
        try{
            ((BabyPhone)host.getActivity()).snapshotController.takeSnapshot(this.multipleSnapshots == true, true);
        }catch (Exception ignored) {}
    }
}
