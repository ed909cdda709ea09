package com.torvofen;

/**
 * Checks once a minute while in the main session; once none of the timestamps is within
 * the last five minutes and none of the other conditions holds, posts message 58 and stops
 */

final class IdleWatchdogThread extends Thread
{
    public IdleWatchdogThread()
    {
    }

    @Override
    public final void run()
    {
        // Leaving the main session ends the thread without posting, but this is checked only once
        // a minute.
        while (AppState.isInMainSession)
        {
            // Any of these conditions postpones the check by a full minute, so 58 can arrive up to
            // a minute after the last one clears.
            if (System.currentTimeMillis() - AppState.rateAppTimeLastSessionStarted <= 1000 * 60 * 5
                    || System.currentTimeMillis() - AppState.lastAudioPlayedTime <= 1000 * 60 * 5
                    || AppState.isAppInBackground
                    || AppState.isProgressDialogShown()
                    || AppState.micCalibrationRequested
                    || AppState.micCalibrationPending)
            {
                try
                {
                    Thread.sleep(1000 * 60);
                }
                catch (InterruptedException e)
                {
                }

                continue;
            }

            // Posted at most once per thread, which then ends.
            SessionController.postMessage(58, null, false);
            break;
        }
    }
}
