/*
 * Toggles Keep screen on in the preferences, then checks that the change reaches AppState on going
 * back and survives a restart. Finally checks that the FAQ menu entry starts a view intent for a
 * FAQ page.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void preferencesSurviveLeavingAndRestartAndFaqOpensTheBrowser() throws Exception {
		Phone phone = new Phone().start();
		phone.play("button:OK", "button:Accept");
		assertTrue(AppState.keepScreenOn);

		String prefs = phone.play("menu:Preferences");
		assertTrue(phone.activity() instanceof PreferencesGeneral);
		assertTrue(prefs, prefs.contains("\"Keep screen on\""));
		RecyclerView list = phone.activity().findViewById(R.id.recycler_view);
		View row = null;
		// The preference list is a RecyclerView, so the row is found by the text its view renders.
		// If no row matches, row stays null and the click below throws.
		for (int i = 0; i < list.getChildCount() && row == null; i++) {
			if (Phone.screenOf(list.getChildAt(i)).contains("Keep screen on"))
				row = list.getChildAt(i);
		}
		row.performClick();
		phone.play("back");
		assertTrue(phone.activity() instanceof TorvoFen);
		assertFalse("the edit reached AppState", AppState.keepScreenOn);

		phone.play("restart");
		assertFalse("the edit survived the restart", AppState.keepScreenOn);

		phone.play("menu:FAQ");
		// The phone records started intents in order, so the last one belongs to the FAQ entry.
		Intent faq = phone.started.get(phone.started.size() - 1);
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertTrue(faq.getDataString(), faq.getDataString().endsWith("/en/faq"));
	}
}
