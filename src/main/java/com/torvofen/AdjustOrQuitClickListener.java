/*
 * Handles three dialog choices by action code. The calibration choice clears pending type-12
 * messages and opens dialog 1022. Quit stops the controller service, closes the activity and drops
 * any pending new encryption password. A list choice records the clicked index in a shared Vector.
 */
package com.torvofen;

import android.content.DialogInterface;

import java.util.Vector;

/**
 * Action 0 is the calibration alert's "Adjust sensitivity", 1 the encryption prompt's "Quit", and
 * any other value a list choice. Type of target depends on action: a DialogHelper for 0 and 1, a
 * Vector for any other value.
 */
final class AdjustOrQuitClickListener implements DialogInterface.OnClickListener {
    public final int action;
    final Object target;

    public AdjustOrQuitClickListener(int action, Object target) { this.action = action; this.target = target; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(action) {
            case 0:
                AppState.removeMessagesOfType(12);

                // Any failure while showing follow-up dialog 1022 is ignored, including a failed
                // cast.
                try {
                    DialogHelper.show((BabyPhone) ((DialogHelper) target).getActivity(), 1022, null, null);
                }
                catch (Exception exception) {
                }
                return;
            case 1:
                // The service stops before the activity finishes. The empty catch lets control go
                // on, so the pending password is dropped even when finishing fails.
                AppState.stopControllerService(false);
                try {
                    ((DialogHelper) target).getActivity().finish();
                }
                catch (Exception exception1) {
                }
                crypto.EncryptionKeys.unsetNewEncryptionPassword();
                return;
            // Afterwards the Vector holds only the index of the clicked item.
            default:
                ((Vector) target).clear();
                ((Vector) target).add(Integer.valueOf(which));
                return;
        }
    }
}
