/*
 * Runs after a layout pass. It stores the receiver image view's measured size in AppState and
 * queues a video settings command when the size changed, then unregisters itself.
 */
package com.torvofen;

import android.view.ViewTreeObserver;

final class VideoLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	final BabyPhone activity;
	final ViewTreeObserver observer;

	VideoLayoutListener(BabyPhone activity, ViewTreeObserver observer)
	{
		this.activity = activity;
		this.observer = observer;
	}

	@Override
	public void onGlobalLayout()
	{
		if (activity.receiverImageView != null)
		{
			// Settings are re-sent only when the measured width or height changed.
			if (AppState.receiverViewWidth !=
					activity.receiverImageView.getMeasuredWidth()
					|| AppState.receiverViewHeight != activity.receiverImageView.getMeasuredHeight())
			{
				AppState.receiverViewWidth = activity.receiverImageView.getMeasuredWidth();
				AppState.receiverViewHeight = activity.receiverImageView.getMeasuredHeight();

				// Send the new video view dimensions
				AppState.enqueueCommand("sendVideoSettings", null);
			}
		}

		try
		{
			// Removal throws if the observer is no longer alive; the exception is ignored, so any
			// size update above still stands.
			observer.removeOnGlobalLayoutListener(this);
		}
		catch (Exception e)
		{
		}
	}
}
