package com.torvofen;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives focus to the first LinearLayout child it sees.
 */
final class FocusLayoutListener implements androidx.recyclerview.widget.x0_2
{
	final RecyclerView recyclerView;

	FocusLayoutListener(RecyclerView recyclerView)
	{
		this.recyclerView = recyclerView;
	}

	@Override
	public void a(View child)
	{
		// Other child types are ignored, and g0 is called only after a LinearLayout got focus.
		if (child instanceof LinearLayout)
		{
			child.requestFocus();
			recyclerView.g0(this);
		}
	}
}
