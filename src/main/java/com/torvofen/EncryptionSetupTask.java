/*
 * Sets the encryption password. A sender then activates the keys; otherwise a
 * stopAndRestartControllerWithoutLogoutMessage command is queued and the thread waits three
 * seconds. Both paths then close progress dialog 1005 and finish setup.
 */
package com.torvofen;

import crypto.EncryptionKeys;

final class EncryptionSetupTask
        implements Runnable {
    final String password;
    final BabyPhone phone;

    EncryptionSetupTask(String password, BabyPhone babyPhone) {
        this.password = password;
        this.phone = babyPhone;
    }

    @Override
    public final void run() {
        EncryptionKeys.setPassword(this.password);
        if (!AppState.isSender) {
            AppState.enqueueCommand("stopAndRestartControllerWithoutLogoutMessage", null);
            try {
                Thread.sleep(3000L);
            }
            catch (InterruptedException interruptedException) {}
        } else {
            EncryptionKeys.activate();
        }
        BabyPhoneProgressDialogFragment.dismissProgressDialog(this.phone, 1005);
        // Message 35 is posted only while no fragment tagged for progress dialog 1001 is showing.
        if (this.phone.getSupportFragmentManager().findFragmentByTag("babyPhoneProgress_1001") == null) {
            SessionController.postMessage(35, null, false);
        }
        EncryptionKeys.finishSetup();
    }
}
