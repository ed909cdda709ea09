/*
 * Microphone sink that passes each sample buffer to the controller's audio connection for
 * encoding. It skips the buffer silently when the controller or the connection is unset.
 */
package com.torvofen;

final class AudioSampleForwarder implements AudioSink {
    SessionController controller;

    @Override
    public final void onAudioData(short[] samples) {
        // The sink gets its own copy because the recorder thread refills the same array for the
        // next read.
        short[] copy = samples.clone();
        try {
            SessionController controller = this.controller;
            if (controller != null) {
                EncodedAudioStream audioConnection = controller.audioConnection;
                if (audioConnection != null) {
                    audioConnection.encodeSamples(copy);
                }
            }
        } catch (NullPointerException e) {
        }
    }

    public AudioSampleForwarder() {}
}
