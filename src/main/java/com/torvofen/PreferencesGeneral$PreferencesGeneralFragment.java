package com.torvofen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class PreferencesGeneral$PreferencesGeneralFragment extends androidx.preference.y_2 {

		@Override
		public final void p0() {
			n0();
		}


		@Override
		public final RecyclerView q0(LayoutInflater inflater, ViewGroup parent,
				Bundle savedInstanceState) {
			// The list comes from the superclass. FocusLayoutListener is attached before the list
			// is returned.
			RecyclerView retView =  super.q0(inflater, parent, savedInstanceState);

			retView.h(new FocusLayoutListener(retView));

			return retView;
		}
	}
