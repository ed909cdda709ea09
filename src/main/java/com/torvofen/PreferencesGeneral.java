/*
 * Shows the general preferences screen. The activity sets up a styled toolbar and, from API 35,
 * edge-to-edge insets, while the nested fragment fills its list from the preferences_general XML
 * and attaches a focus listener to that list.
 */
package com.torvofen;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

public class PreferencesGeneral extends androidx.appcompat.app.AppCompatActivity {

	public PreferencesGeneral() {
	}
	
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// From API 35 the window draws behind the system bars; PaddingInsetsListener on the
		// content view pads it, and requestApplyInsets asks for the insets to be dispatched so
		// that padding is applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		}
		setContentView(R.layout.preferences_general_container);

		BabyPhone.styleToolbar(findViewById(R.id.Toolbar), this, R.string.PREF_GEN_Preferences);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			View rootLayout = findViewById(android.R.id.content);
			if (rootLayout != null) {
				androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new PaddingInsetsListener(rootLayout));
				androidx.core.view.ViewCompat.requestApplyInsets(rootLayout);
			}
		}
	}

	public static final int DEFAULT_VALUE = 0;

	public static class PreferencesGeneralFragment extends androidx.preference.PreferenceFragmentCompat {

		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			addPreferencesFromResource(R.xml.preferences_general);
		}


		@Override
		public final RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent,
				Bundle savedInstanceState) {
			// The superclass builds the list, which gets a FocusLayoutListener registered for
			// child attach and detach events before it is returned.
			RecyclerView retView =  super.onCreateRecyclerView(inflater, parent, savedInstanceState);

			retView.addOnChildAttachStateChangeListener(new FocusLayoutListener(retView));

			return retView;
		}
	}

}
