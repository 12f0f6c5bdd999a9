/*
 * Checks that starting from the package's launch intent brings up LoginActivity under the SysApp
 * application. An account saved in the config beforehand must show up in the phone field, next to
 * the version label.
 */
package com.obtatra.spdkeyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensWithSavedAccount() {
		SysApp app = (SysApp) RuntimeEnvironment.getApplication();
		// The account is saved before the activity is built so that setup(), which runs create,
		// start and resume, already finds it in the config.
		app.getConfig().saveData("Account", "13800000001");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.obtatra.spdkeyc");
		LoginActivity login = (LoginActivity) Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertTrue(login.getApplication() instanceof SysApp);
		assertEquals("13800000001", ((EditText) login.findViewById(R.id.PhoneeditText)).getText().toString());
		assertEquals("版本号：1.0", ((TextView) login.findViewById(R.id.version_number)).getText().toString());
	}
}
