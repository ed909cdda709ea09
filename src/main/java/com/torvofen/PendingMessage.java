/*
 * Holder pairing an Android Message with a pending flag; it starts with no message and not
 * pending.
 */
package com.torvofen;

import android.os.Message;

final class PendingMessage {
    Message message;
    boolean pending;

    public PendingMessage() {
        message = null;
        pending = false;
    }
}
