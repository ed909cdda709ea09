/*
 * Dialog click handler. Action 0 requests mic calibration and shows progress dialog 1002 with the
 * calibration texts. Any other action activates the new license number passed in the fragment
 * arguments.
 */
package com.torvofen;

import android.content.DialogInterface;

final class LicenseDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    final DialogHelper owner;

    public LicenseDialogClickListener(DialogHelper owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // The flag is set before the dialog, so calibration stays requested even if
                // showing the dialog fails, for example because the host is not a BabyPhone.
                AppState.micCalibrationRequested = true;
                try {
                    DialogHelper hostActivity = owner;
                    BabyPhoneProgressDialogFragment.showProgressDialog((BabyPhone) hostActivity.getActivity(), 1002, hostActivity.getString(R.string.ALERT_MIC_CAL_Title), hostActivity.getString(R.string.ALERT_MIC_CAL_Running_Message), false);
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
                DialogHelper hostActivity2 = owner;
                // The number comes from the fragment arguments under a fixed key. Missing
                // arguments throw here, and nothing catches it.
                DialogHelper.activateLicenseNumber(hostActivity2, hostActivity2.getArguments().getString("licenseNumber_ConfirmActiveDespiteActiveLicense_newLicenseNumber"));
                return;
        }
    }
}
