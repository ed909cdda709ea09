/*
 * Rate Later button: it dismisses the dialog, then moves the prompt time into the future and saves
 * the preferences.
 */
package com.torvofen;

import android.app.AlertDialog;
import android.view.View;

final class RateAppLaterClickListener implements View.OnClickListener {
    final AlertDialog dialog;

    RateAppLaterClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    final public void onClick(View v) {
        dialog.dismiss();
        // three days from now
        AppState.rateAppTimeLastSessionStarted = System.currentTimeMillis() + 259200000L;
        AppState.savePreferences();
    }
}
