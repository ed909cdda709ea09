/*
 * Handles the Activate click of two license dialogs. It passes a typed or chosen license number to
 * DialogHelper.activateLicenseNumber. When the server reported a license still valid, it first
 * opens confirmation dialog 1014 carrying that number.
 */
package com.torvofen;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Vector;

/**
 * Activate button of the license number dialogs. Mode 0 (dialog 1013): source is the input field,
 * read at click time, and data the "license still valid" flag from the server; with a valid license
 * the confirmation 1014 is shown first. Mode 1 (dialog 1028): source holds the license numbers and
 * data the Vector with the chosen index; the last choice, "norestore", activates nothing.
 */
final class ActivateLicenseClickListener implements DialogInterface.OnClickListener {
    final DialogHelper host;
    final Object source;
    final Object data;
    public final int mode;

    ActivateLicenseClickListener(DialogHelper host, Object source, Object data, int mode) {
        this.host = host;
        this.source = source;
        this.data = data;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                String licenseNumber = ((EditText) source).getText().toString();
                // Boolean.valueOf gives true only for the text "true", ignoring case, so null or
                // any other text takes the direct activation path.
                if (Boolean.valueOf((String) data)) {
                    // LicenseDialogClickListener reads the number back from this argument.
                    DialogHelper confirm = DialogHelper.newInstance(1014, null, null);
                    // The argument key must match the one the confirmation's listener reads, or
                    // the number is lost.
                    confirm.getArguments().putString("licenseNumber_ConfirmActiveDespiteActiveLicense_newLicenseNumber", licenseNumber);
                    DialogHelper.showDialog((BabyPhone) host.getActivity(), confirm, 0);
                } else {
                    DialogHelper.activateLicenseNumber(host, licenseNumber);
                }
                return;
            default:
                // The Vector must already hold the chosen index as its first element; for example,
                // index 2 picks the third license number.
                String chosen = ((String[]) source)[(Integer) ((Vector) data).get(0)];
                if (!chosen.equals("norestore")) {
                    DialogHelper.activateLicenseNumber(host, chosen);
                }
                return;
        }
    }
}
