/*
 * Dialog click handler. Action 0 marks the new-features dialog as shown for version 56 and saves
 * preferences. Any other action collects the mic boost multiplier and the device build fields into
 * a map.
 */
package com.torvofen;

import android.content.DialogInterface;
import android.os.Build;

import java.util.HashMap;

final class DeviceInfoClickListener implements DialogInterface.OnClickListener {
    public final int action;

    public DeviceInfoClickListener(int action) { this.action = action; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                AppState.newFeaturesAlertDialogShownVersion = 56;
                AppState.savePreferences();
                return;
            default:
                HashMap activeLicense = new HashMap();
                // Each value is turned into a string by concatenating it with an empty string, so
                // a null build field is stored as "null".
                activeLicense.put("MicBoostMultiplier", "" + AppState.audioMicBoostMultiplier);
                activeLicense.put("MANUFACTURER", "" + Build.MANUFACTURER);
                activeLicense.put("BRAND", "" + Build.BRAND);
                activeLicense.put("MODEL", "" + Build.MODEL);
                return;
        }
    }
}
