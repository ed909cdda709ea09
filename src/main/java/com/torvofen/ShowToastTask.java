/*
 * AsyncTask used only for its onPostExecute on the UI thread. It inflates a custom toast view
 * showing title and text on two lines, offsets it by 5% of screen width and height, and shows it
 * for the long duration. It can also play a notification sound. A toast requested within 3.5 s of
 * the last shown one is dropped, and so is its sound.
 */
package com.torvofen;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

final class ShowToastTask extends AsyncTask<Void, Integer, Void> {
	final String title, text;
	final boolean playSound;
	
	ShowToastTask(String title, String text, boolean playSound) {
		this.title = title;
		this.text = text;
		this.playSound = playSound;
	}
	
    @Override
    protected final void onPreExecute() {}
     
    @Override
    protected final Void doInBackground(Void... params) {
    	return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
		if(AppState.appContext != null && AppState.layoutInflater != null) {
			TextView txt;
			View v = AppState.layoutInflater.inflate(R.layout.tv_notification_toast, null);
			if(v != null && (txt = (TextView)v.findViewById(R.id.text)) != null) {
				txt.setText(title + '\n' + text);
				final DisplayMetrics metrics;

				// The offsets stay 0 when no windowManager is set.
				int h = 0, v2 = 0;
				if(AppState.windowManager != null) {
					metrics = new DisplayMetrics();
					AppState.windowManager.getDefaultDisplay().getMetrics(metrics);
					h = (int) (0.05 * metrics.widthPixels);
					v2 = (int) (0.05 * metrics.heightPixels);
				}
				final Toast toast = new Toast(AppState.appContext);
				toast.setGravity(85, h, v2);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(v);
				// Example: the last toast was shown at 10000 ms, so a request at 13000 is dropped
				// and one at 13501 is shown. Dropped requests leave lastNotifyTime unchanged.
				if(System.currentTimeMillis() > AppState.lastNotifyTime + 3500L) {
					AppState.lastNotifyTime = System.currentTimeMillis();
					toast.show();
					if(playSound == true) {
						try { // play sound
							// MediaPlayer.create returns null on failure. The resulting exception
							// is caught, and the toast still shows without sound.
							MediaPlayer player = MediaPlayer.create(AppState.appContext, R.raw.notification);
							player.setAudioStreamType(AudioManager.STREAM_MUSIC);
							player.setLooping(false);
							player.setOnCompletionListener(new MediaPlayerReleaser());
							player.start();
						} catch(Exception ex) {
						}
					}
				}
			}
		}
    }
}
