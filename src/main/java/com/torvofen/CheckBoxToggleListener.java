/*
 * Saves the inverse of the clicked checkbox as the warn-before-waking preference, so checking the
 * box turns the warning off.
 */
package com.torvofen;

import android.view.View;
import android.widget.CheckBox;

final class CheckBoxToggleListener implements View.OnClickListener {
    @Override
    final public void onClick(View v) {
        AppState.showWarningBeforeWakingSenderForCameraSnapshot = ((CheckBox) v).isChecked() == false;
        AppState.savePreferences();
    }
}
