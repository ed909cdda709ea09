package com.torvofen;

import java.io.IOException;

/**
 * IOException subtype carrying only a message. Any IOException handler catches it.
 */
final class TransferException extends IOException {

    public TransferException(String message) {
        super(message);
    }
}
