package app.billing2;

import android.util.Log;

// Keeps a second IAP request from starting while one is still in progress.
public final class IapRequestLock {
    private static boolean processing;
    private static final Object lock = new Object();

    public static void endRequest() {
        Log.i("d", "setEndFlag");
        synchronized (lock) {
            processing = false;
        }
    }

    /**
     * Check and set happen under one lock, so only one caller gets through; endRequest must
     * follow, or every later request throws.
     */
    public static void beginRequest() throws IapRequestException {
        Log.i("d", "setStartFlag");
        synchronized (lock) {
            if (processing) {
                throw new IapRequestException("The IAP request is being processed!");
            }
            processing = true;
        }
    }
}
