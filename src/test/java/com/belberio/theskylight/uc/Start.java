/*
 * Starts clientapp in Robolectric, the Android host here, as the launcher would: the activity is
 * built from the manifest and taken through create, start and resume, with the log on standard
 * output. Run it with `mvn -q test -Dtest=Start`; it asserts nothing, so the test run leaves it out.
 */
package com.belberio.theskylight.uc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(clientapp.class).setup();
	}
}
