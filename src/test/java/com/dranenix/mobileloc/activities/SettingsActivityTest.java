/*
 * Tests SettingsActivity using AccountTestBase's loginNewUser, start, ok and waitFor helpers. The
 * first test taps each entry and reads which screen it started. It then changes user, which must
 * open LogRegActivity, clear the saved password and, later, the current user. The second test
 * checks that exit finishes the screen.
 */
package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.managers.AccManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsActivityTest extends AccountTestBase {

	/**
	 * Pops the next started intent and returns its class name. If nothing was started the call
	 * fails with a NullPointerException.
	 */
	private static String next(ShadowActivity s) {
		return s.getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void opensSettingsScreensAndChangeUserLogsOut() throws Exception {
		loginNewUser();
		SettingsActivity act = start(SettingsActivity.class);
		ShadowActivity s = shadowOf(act);
		act.findViewById(R.id.system_set).performClick();
		assertEquals(SystemSetActivity.class.getName(), next(s));
		act.findViewById(R.id.account_set).performClick();
		assertEquals(AccountSetActivity.class.getName(), next(s));
		act.findViewById(R.id.feedback).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		act.findViewById(R.id.change_user).performClick();
		ok();
		assertEquals(LogRegActivity.class.getName(), next(s));
		// The saved password is cleared by the time ok returns, while the current user is cleared
		// later, hence the waitFor.
		assertNull(SysUtil.getPref("com.dranenix.extra.PASSWORD"));
		waitFor(() -> AccManager.get().getCurUser() == null);
	}

	@Test
	public void exitClosesEveryScreen() {
		// This test runs without logging a user in.
		SettingsActivity act = start(SettingsActivity.class);
		act.findViewById(R.id.exit).performClick();
		ok();
		assertTrue(act.isFinishing());
	}
}
