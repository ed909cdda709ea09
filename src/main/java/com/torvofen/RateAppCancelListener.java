/*
 * Handles Back on the rate-app dialog by setting the stored prompt time into the future and saving
 * the preferences.
 */
package com.torvofen;

import android.content.DialogInterface;

/**
 * Back on the rate-app dialog counts as "rate later": the prompt is postponed like the Rate Later
 * button does.
 */
final class RateAppCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {
        // three days from now
        AppState.rateAppTimeLastSessionStarted = System.currentTimeMillis() + 259200000L;
        AppState.savePreferences();
    }
}
