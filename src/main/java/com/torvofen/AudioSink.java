/*
 * Callback that receives one block of 16-bit PCM samples at a time.
 */
package com.torvofen;

interface AudioSink {
    void onAudioData(short[] samples);
}
