/*
 * Checks that the package's launch intent names com.torvofen.TorvoFen and that the string
 * resources load with "en" as CURRENT_LANGUAGE_CODE.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

	@Test
	public void manifestAndResourcesLoad() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.torvofen");
		assertEquals("com.torvofen.TorvoFen", launch.getComponent().getClassName());
		assertEquals("en", RuntimeEnvironment.getApplication().getString(R.string.CURRENT_LANGUAGE_CODE));
	}
}
