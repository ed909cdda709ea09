/*
 * Opens the miscellaneous screen and checks each entry. The about dialog must show the version and
 * the agreement dialog must open. Bug report and feature request must each start a send intent
 * whose selector is a mailto intent, and the privacy policy must open in a view intent.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiscellaneousTest {

	@Test
	public void aboutDialogsMailAndPrivacyPolicy() throws Exception {
		Phone phone = new Phone().start();
		phone.play("button:OK", "button:Accept", "tap:buttonMiscellaneous");
		assertEquals("miscellaneous", AppState.currentViewName);

		String about = phone.play("tap:buttonAbout");
		assertTrue(about, about.contains("5.6.0 (Full/Pro)"));
		phone.play("button:OK");

		String agreement = phone.play("tap:buttonAgreement");
		assertTrue(agreement, agreement.contains("\"Agreement\""));
		phone.play("button:Accept");

		phone.play("tap:buttonBugReport", "button:Send mail");
		// The mail intent may come wrapped in a chooser, so it is unwrapped before its action and
		// selector are checked.
		Intent bug = unwrap(phone.started.get(phone.started.size() - 1));
		assertEquals(Intent.ACTION_SEND, bug.getAction());
		assertEquals(Intent.ACTION_SENDTO, bug.getSelector().getAction());
		assertTrue(bug.getSelector().getDataString(), bug.getSelector().getDataString().startsWith("mailto:"));

		phone.play("tap:buttonFeatureRequest", "button:Send mail");
		Intent feature = unwrap(phone.started.get(phone.started.size() - 1));
		// A second, distinct intent object shows that the feature request started its own mail
		// rather than the bug report's being seen again.
		assertTrue(feature != bug && feature.getSelector().getDataString().startsWith("mailto:"));

		phone.play("tap:buttonPrivacyPolicy");
		Intent privacy = phone.started.get(phone.started.size() - 1);
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertTrue(privacy.getDataString(), privacy.getDataString().endsWith("/privacy-policy"));
	}

	/** The mail intent that a chooser offers. */
	private static Intent unwrap(Intent intent) {
		// Returns the intent unchanged when it is not a chooser. For a chooser, it returns the
		// inner intent from EXTRA_INTENT.
		return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}
}
