/*
 * Reports the error through the IOException path and needs only a message to construct.
 */
package com.torvofen;

import java.io.IOException;

/**
 * IOException subtype carrying only a message. Any IOException handler catches it.
 */
final class NoMicrophoneException extends IOException {

    public NoMicrophoneException(String message) {
        super(message);
    }
}
