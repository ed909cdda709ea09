package com.torvofen;

/**  Encoder / decoder wrapper around the native audio codec library.
 */
class AudioCodec {

    AudioCodec() {
        // load the native codec library before opening it
        try {
            System.loadLibrary("audiocodec_jni");
        } catch(Exception e) {
            e.printStackTrace();
        }
        // open() is native, so the library must be loaded first; each instance opens the codec as
        // it is built.
        open();
    }

    /* ------------------ these are the jni methods ----------- */
    public native int encode(short[] in, int offset, byte[] out, int count);

    /**
     * @param decoded - the preallocated buffer to write the data into
     */
    public native int decode(byte[] encoded, short[] decoded, int length);

    public native int open();

    public native void close();
}
