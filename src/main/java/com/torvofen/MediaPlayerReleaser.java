/*
 * Completion listener that releases each MediaPlayer as soon as playback finishes, so
 * fire-and-forget players free their resources.
 */
package com.torvofen;

import android.media.MediaPlayer;

final class MediaPlayerReleaser implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) { mediaPlayer.release(); }
}
