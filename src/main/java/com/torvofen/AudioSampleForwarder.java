package com.torvofen;

final class AudioSampleForwarder implements AudioSink {
    SessionController sensor;

    @Override
    public final void onAudioData(short[] samples) {
        // The recorder reuses its buffer for the next read, so encoding works on a copy.
        short[] copy = (short[]) samples.clone();
        try {
            SessionController sensor = this.sensor;
            if (sensor != null) {
                EncodedAudioStream audioConnection = sensor.audioConnection;
                if (audioConnection != null) {
                    audioConnection.encodeSamples(copy);
                }
            }
        } catch (NullPointerException e) {
        }
    }

    public AudioSampleForwarder() {}
}
