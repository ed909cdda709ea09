package com.torvofen;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives focus to the first LinearLayout child it sees.
 */
final class FocusLayoutListener implements RecyclerView.OnChildAttachStateChangeListener
{
	final RecyclerView recyclerView;

	FocusLayoutListener(RecyclerView recyclerView)
	{
		this.recyclerView = recyclerView;
	}

	@Override
	public void onChildViewAttachedToWindow(View child)
	{
		// Other child types are ignored, and the listener removes itself only after a LinearLayout got focus.
		if (child instanceof LinearLayout)
		{
			child.requestFocus();
			recyclerView.removeOnChildAttachStateChangeListener(this);
		}
	}

	@Override
	public void onChildViewDetachedFromWindow(View child)
	{
	}
}
