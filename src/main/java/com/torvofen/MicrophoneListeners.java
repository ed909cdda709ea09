/*
 * Static registry of audio sinks that owns the single recording thread. Registering starts the
 * recorder if none is running, and unregistering stops it once the set is empty, waiting for the
 * thread to finish. Refresh stops and restarts it. Changes to the set and the recorder go through
 * one lock, while dispatch and hasSampleForwarder iterate without it and give up on a concurrent
 * change.
 */
package com.torvofen;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

final class MicrophoneListeners {
    private static HashSet listeners = new HashSet();
    private static MicRecorderThread recorder = null;
    /**
     * Reentrant, because register, unregister and refresh hold the lock while calling
     * ensureRecorder and stopRecorder, which lock again. Fairness makes waiting threads get the
     * lock in arrival order.
     */
    private static ReentrantLock lock = new ReentrantLock(true);

    public static void register(AudioSink listener) {
        lock.lock();
        listeners.add(listener);
        ensureRecorder();
        lock.unlock();
    }

    public static boolean hasSampleForwarder() {
        try {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                if (it.next() instanceof AudioSampleForwarder) {
                    return true;
                }
            }
            return false;
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }

    public static void unregister(AudioSink listener) {
        lock.lock();
        listeners.remove(listener);
        // With false, the recorder stops only if this was the last listener.
        stopRecorder(false);
        lock.unlock();
    }

    static void refresh() {
        lock.lock();
        stopRecorder(true);
        ensureRecorder();
        lock.unlock();
    }

    public static void dispatch(short[] samples) {
        // Each dispatched buffer resets the read-error retry count that the recorder thread uses.
        retryCount = 0;
        try {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((AudioSink) it.next()).onAudioData(samples);
            }
        } catch (ConcurrentModificationException e) {
        }
    }

    private static void ensureRecorder() {
        lock.lock();
        if (listeners.size() > 0) {
            // Only one recorder exists at a time; a registration while one is running just adds to
            // the set.
            if (recorder == null) {
                MicRecorderThread t = new MicRecorderThread();
                t.running = true;
                t.finished = false;
                t.audioRecord = null;
                t.start();
                recorder = t;
            }
        }
        lock.unlock();
    }

    /**
     * forceStop true stops the recorder even with listeners present, as refresh does before
     * restarting. Blocks, polling every 50 ms, until the thread sets finished.
     */
    private static void stopRecorder(boolean forceStop) {
        lock.lock();
        if (listeners.size() == 0 || forceStop) {
            if (recorder != null) {
                recorder.running = false;
                while (!recorder.finished) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // waiting for recorder thread to finish - safe to ignore
                    }
                }
                // Cleared only after the thread reports finished, so ensureRecorder cannot start a
                // second recorder while the old one still holds the microphone.
                recorder = null;
            }
        }
        lock.unlock();
    }

    /**
     * MicRecorderThread increments it and dispatch resets it, without taking the lock.
     */
    public static int retryCount = 0;
}
