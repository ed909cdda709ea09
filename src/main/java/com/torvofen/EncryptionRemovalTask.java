/*
 * Clears the stored encryption key. When a password is set, it first stops the controller service,
 * posts message 34 and a restart-required alert as message 38, then pauses two seconds.
 */
package com.torvofen;

import crypto.EncryptionKeys;

final class EncryptionRemovalTask implements Runnable {

    @Override
    public final void run() {
        if (EncryptionKeys.hasPassword()) {
            AppState.stopControllerService(true);
            SessionController.postMessage(34, null, false);
            String[] alertDetailsEnd = new String[] { AppState.getStringResource(R.string.ALERT_END_TO_END_ENCRYPTION_Title),
                    AppState.getStringResource(R.string.ALERT_END_TO_END_ENCRYPTION_RESTART_REQUIRED_DUE_TO_REMOVAL) };
            SessionController.postMessage(38, alertDetailsEnd, false);
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // Runs whether or not a password was set. The key is cleared and message 35 posted before
        // saveKey is called.
        EncryptionKeys.setKey(null);
        SessionController.postMessage(35, null, false);
        EncryptionKeys.saveKey();
    }

    public EncryptionRemovalTask() {
    }
}
