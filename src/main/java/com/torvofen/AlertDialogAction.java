/*
 * Dialog button handler that picks one of six behaviours from the action code fixed at
 * construction, using the DialogHelper fragment for its activity and strings. Each branch that
 * reaches the activity catches exceptions, so a detached host or a host of another type makes that
 * step do nothing instead of crashing. Cases 0 and 3 also stop the controller service and finish
 * the activity.
 */
package com.torvofen;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class AlertDialogAction implements DialogInterface.OnClickListener {
    public final int action;
    final DialogHelper owner;

    public AlertDialogAction(DialogHelper owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // Stores -1 as the accepted version and saves preferences before the service
                // stops, so the value is saved even though the activity finishes next.
                AppState.firstStartupAlertDialogAcceptedVersion = -1;
                AppState.savePreferences();
                AppState.stopControllerService(false);
                try {
                    owner.getActivity().finish();
                } catch (Exception e) {
                }
                return;
            case 1:
                try {
                    ((BabyPhone) owner.getActivity()).sendBugReport();
                } catch (Exception e) {
                }
                return;
            case 2:
                try {
                    // The URL path starts with the language code resource; for example, a code
                    // "de" gives .../de/win-a-sensor. Failures to open the link are ignored.
                    owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.monitor-app.example/" + owner.getString(R.string.CURRENT_LANGUAGE_CODE) + "/win-a-sensor")));
                } catch (Exception e) {
                }
                return;
            case 3:
                AppState.stopControllerService(false);
                try {
                    owner.getActivity().finish();
                } catch (Exception e) {
                }
                // Runs after finish is requested, and it runs even when finish threw.
                crypto.EncryptionKeys.unsetNewEncryptionPassword();
                return;
            case 4:
                try {
                    // Opens dialog 1031 from this click. A host that is not a BabyPhone throws
                    // ClassCastException, which is ignored.
                    DialogHelper.show((BabyPhone) owner.getActivity(), 1031, null, null);
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
                // Any action code other than 0 to 4 cancels the alarm notification and then opens
                // the app store.
                AppState.cancelAlarmNotification();
                try {
                    ((BabyPhone) owner.getActivity()).openAppStore(null);
                } catch (Exception e) {
                }
                return;
        }
    }
}
