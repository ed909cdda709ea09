package com.torvofen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class PreferencesGeneral$PreferencesGeneralFragment extends androidx.preference.PreferenceFragmentCompat {

		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			addPreferencesFromResource(R.xml.preferences_general);
		}


		@Override
		public final RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent,
				Bundle savedInstanceState) {
			// The list comes from the superclass. FocusLayoutListener is attached before the list
			// is returned.
			RecyclerView retView =  super.onCreateRecyclerView(inflater, parent, savedInstanceState);

			retView.addOnChildAttachStateChangeListener(new FocusLayoutListener(retView));

			return retView;
		}
	}
