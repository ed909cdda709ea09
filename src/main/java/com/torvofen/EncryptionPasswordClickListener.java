/*
 * Handles the positive button of the password dialog by first hiding the soft keyboard. A password
 * of 8 or more characters starts encryption setup on a background thread behind progress dialog
 * 1005. A shorter one shows dialog 1032 instead. The host activity must be a BabyPhone.
 */
package com.torvofen;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class EncryptionPasswordClickListener
        implements DialogInterface.OnClickListener {
    final DialogHelper helper;
    final EditText input;

    EncryptionPasswordClickListener(DialogHelper dialog, EditText editText) {
        this.helper = dialog;
        this.input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        InputMethodManager inputMethodManager = (InputMethodManager) this.helper.getActivity().getSystemService("input_method");
        inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        String password = input.getText().toString();
        // passwords shorter than 8 characters are rejected
        if (password != null && password.length() >= 8) {
            BabyPhoneProgressDialogFragment.showProgressDialog((BabyPhone) this.helper.getActivity(), 1005, this.helper.getString(R.string.PROGRESS_Please_Wait), this.helper.getString(R.string.ALERT_END_TO_END_ENCRYPTION_SETTING_UP), false);
            BabyPhone babyPhone = (BabyPhone) this.helper.getActivity();
            // EncryptionSetupTask runs off the UI thread and dismisses progress dialog 1005 when
            // done.
            new Thread(new EncryptionSetupTask(password, babyPhone)).start();
            return;
        }
        DialogHelper.show((BabyPhone) this.helper.getActivity(), 1032, null, null);
    }
}
