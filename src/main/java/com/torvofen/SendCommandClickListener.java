/*
 * On a dialog click, shows a processing indicator on the host BabyPhone activity. It then starts
 * the controller with a string such as "7_<deviceUID>_<tan>_<buildId>_0_<suffix>", built from app
 * state plus this listener's suffix.
 */
package com.torvofen;

import android.content.DialogInterface;

final class SendCommandClickListener implements DialogInterface.OnClickListener {
    final DialogHelper host;
    final String suffix;

    SendCommandClickListener(DialogHelper host, String suffix) {
        this.host = host;
        this.suffix = suffix;
    }

    @Override
    final public void onClick(DialogInterface dialog, int which) {
        BabyPhone taget = (BabyPhone) host.getActivity();
        taget.showProgress(host.getString(R.string.PROGRESS_Processing));
        AppState.startController("7_" + AppState.deviceUID + "_" + AppState.tan + "_" + AppState.buildId + "_0_" + suffix);
    }
}
