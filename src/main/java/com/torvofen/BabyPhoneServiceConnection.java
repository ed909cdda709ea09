/*
 * Tracks the binding to the controller service. On connect it stores the service taken from the
 * ControllerBinder and flushes commands queued while unbound. On disconnect it clears the service
 * and the queue, posts message 34 and message 26 with an error code, leaves the main session,
 * clears the desktop camera preview flag and saves preferences.
 */
package com.torvofen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class BabyPhoneServiceConnection implements ServiceConnection {
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        AppState.controllerService = ((ControllerBinder) binder).service;
        // The flush runs only after the service is stored, so the queued commands have a target.
        AppState.flushCommands();
    }

    public final void onServiceDisconnected(ComponentName unused) {
        AppState.controllerService = null;
        AppState.clearCommandQueue();
        // Set before posting 34 so the next cancel handling is skipped.
        AppState.skipNextCancel = true;
        SessionController.postMessage(34, null, false);
        SessionController.postMessage(26, "E_C_002", true);
        AppState.setInMainSession(false);
        AppState.desktopNativeCameraPreview = false;
        AppState.savePreferences();
    }
}
