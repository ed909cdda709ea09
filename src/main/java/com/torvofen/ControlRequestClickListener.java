package com.torvofen;

import android.content.DialogInterface;

final class ControlRequestClickListener implements DialogInterface.OnClickListener {
    final boolean foreground;
    final DialogHelper host;

    ControlRequestClickListener(DialogHelper host, boolean foreground) {
        this.host = host;
        this.foreground = foreground;
    }

    @Override
    final public void onClick(DialogInterface dialog, int which) {
        // The command is queued first in every case. Any exception from the cast or the snapshot
        // request is swallowed, so the queued command stands.
        AppState.enqueueCommand("sendControlMessageRequestActivityForeground", null);
        try{
            ((BabyPhone)host.getActivity()).snapshotController.takeSnapshot(this.foreground == true, true);
        }catch (Exception ignored) {}
    }
}
