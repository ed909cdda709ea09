package com.torvofen;

import java.util.ArrayList;

// FIFO (First In First Out) lock
// implemented to prevent threads
// from waiting infinitely long for the
// access to a resource. A thread that
// enters the wait queue will eventually
// be handled depending on how many threads
// have entered the wait queue to wait
// for the lock.

final class FifoLock {

    private boolean locked = false;
    private Thread lockedBy = null;
    private ArrayList threadQueue = new ArrayList();
    
    /**
     * Blocks until this thread's signal is at the head of the queue and the lock is free. Waiters
     * are served in the order they called lock().
     */
    public final void lock() {
        SignalLatch mySignal = new SignalLatch();
        boolean wait;
        boolean interrupted = false;
        synchronized (this) {
            threadQueue.add(mySignal);
            wait = true;
        }
        // A wake-up is only a hint: each pass re-checks the queue head and the locked flag under
        // the monitor.
        while (wait) {
            synchronized (this) {
                // If the lock is free and this thread's signal
                // is the first in threadQueue, the thread
                // may take the lock; otherwise it has to wait.
                if (!locked && threadQueue.get(0) == mySignal) {
                    wait = false;
                } else {
                    wait = true;
                }
                if (!wait) {
                    // Take the lock, leave the queue and remember
                    // the owner so that only it may unlock.
                    locked = true;
                    threadQueue.remove(mySignal);
                    lockedBy = Thread.currentThread();
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    return;
                }
            }
            try {
                mySignal.awaitSignal();
            } catch (InterruptedException e) {
                // On interruption the signal of the current
                // thread keeps its place in threadQueue; the
                // interrupt is set again once the lock is taken.
                interrupted = true;
            }
        }
    }

    /**
     * Not reentrant: if the owner calls lock() again it waits forever, because locked stays true
     * until this method runs.
     */
    public final synchronized void unlock() {
        if (lockedBy != Thread.currentThread()) {
            // In case someone who didn't lock the
            // resource tries to unlock it we throw
            // an exception.
            throw new IllegalMonitorStateException("Calling thread has not locked this lock");
        }
        // The lock is released and has no owner anymore.
        locked = false;
        lockedBy = null;
        // Then in case threadQueue is not empty
        // we wake the first waiting thread, remember:
        // FIFO queue.
        if (threadQueue.size() > 0) {
            ((SignalLatch)threadQueue.get(0)).signal();
        }
    }

}
