/*
 * Report-problem button of the rate-app dialog: it dismisses the dialog, asks the parent's
 * BabyPhone to send a bug report, and turns the rate prompt off.
 */
package com.torvofen;

import android.app.AlertDialog;
import android.view.View;

final class RateAppReportProblemClickListener implements View.OnClickListener {
    final AlertDialog dialog;
    final BabyPhoneHandler parent;

    RateAppReportProblemClickListener(BabyPhoneHandler parent, AlertDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    final public void onClick(View v) {
        dialog.dismiss();
        parent.phone.sendBugReport();
        // The flag is saved at once along with the other preferences.
        AppState.rateAppDontShowAgain = true;
        AppState.savePreferences();
    }
}
