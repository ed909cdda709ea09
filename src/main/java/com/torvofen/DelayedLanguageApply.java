/*
 * Runnable that waits one second, ignoring interrupts, and then looks up the CURRENT_LANGUAGE_CODE
 * string through AppState, discarding the result.
 */
package com.torvofen;

final class DelayedLanguageApply implements Runnable {
    @Override
    public final void run() {
        try {
            Thread.sleep(1000L);
        }
        catch(InterruptedException interruptedexception)
        {
        }
        AppState.getStringResource(R.string.CURRENT_LANGUAGE_CODE);
    }
}
