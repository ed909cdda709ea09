/*
 * Back-press callback, enabled from creation, that routes every back press to the activity's
 * navigateBack in place of the default behavior.
 */
package com.torvofen;

import androidx.activity.OnBackPressedCallback;

// Back button handling
final class BackPressCallback extends OnBackPressedCallback {
    final BabyPhone phone;

    BackPressCallback(BabyPhone phone) {
        super(true);
        this.phone = phone;
    }

    @Override
    public final void handleOnBackPressed() {
        this.phone.navigateBack();
    }
}
