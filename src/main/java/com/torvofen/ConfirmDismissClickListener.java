package com.torvofen;

import android.app.AlertDialog;
import android.view.View;

final class ConfirmDismissClickListener implements View.OnClickListener {
    final AlertDialog dialog;
    final BabyPhoneHandler parent;

    ConfirmDismissClickListener(BabyPhoneHandler parent, AlertDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    final public void onClick(View v) {
        dialog.dismiss();
        parent.phone.sendBugReport();
        AppState.rateAppDontShowAgain = true;
        AppState.savePreferences();
    }
}
