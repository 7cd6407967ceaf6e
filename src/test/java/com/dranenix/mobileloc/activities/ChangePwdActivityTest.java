/*
 * Drives the change-password screen with a freshly registered phone account: three bad submissions
 * each put an error on one field and keep the screen open, then a valid one finishes it and a
 * success toast follows. It then logs out and shows that the old password no longer logs in while
 * the new one does, for the same uid.
 */
package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.vos.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangePwdActivityTest extends AccountTestBase {

	/**
	 * Types all three password fields, then presses commit; each call overwrites the previous
	 * text, so every check starts from a full, fresh set of inputs.
	 */
	private static void fill(ChangePwdActivity act, String cur, String pwd, String repeat) {
		((EditText) act.findViewById(R.id.curPassword)).setText(cur);
		((EditText) act.findViewById(R.id.newPassword)).setText(pwd);
		((EditText) act.findViewById(R.id.confirmPassword)).setText(repeat);
		act.findViewById(R.id.commit).performClick();
	}

	@Test
	public void checksFieldsThenNextLoginTakesNewPassword() throws Exception {
		User me = loginNewUser();
		// Read from the current user that the login stored, because logging in again after logout
		// needs the phone number.
		String phone = AccManager.get().getCurUser().phone;
		ChangePwdActivity act = start(ChangePwdActivity.class);
		// Wrong current password with a valid, matching new one, so the error is expected on the
		// current-password field.
		fill(act, "wrong1", "newpw88", "newpw88");
		assertEquals("当前密码不正确！", ((EditText) act.findViewById(R.id.curPassword)).getError().toString());
		// Correct current password but a five-character new one, which the screen rejects on the
		// new-password field.
		fill(act, PWD, "short", "short");
		assertEquals("密码长度至少6位！", ((EditText) act.findViewById(R.id.newPassword)).getError().toString());
		// Length is fine, but the repeat differs by one character, so the mismatch error goes on
		// the confirm field.
		fill(act, PWD, "newpw88", "newpw89");
		assertEquals("两次输入密码不一致！", ((EditText) act.findViewById(R.id.confirmPassword)).getError().toString());
		assertFalse(act.isFinishing());

		fill(act, PWD, "newpw88", "newpw88");
		// The screen is already finishing right after the click, while the toast can appear later,
		// so it is polled.
		assertTrue(act.isFinishing());
		waitFor(() -> "密码修改成功！".equals(ShadowToast.getTextOfLatestToast()));

		AccManager.get().logout();
		// LoginTask never calls onSuccess for the old password, so login returns null.
		assertNull(login(User.AccType.PHONE, phone, PWD));
		// the HTTP login and then the XMPP login both take the new password
		User again = login(User.AccType.PHONE, phone, "newpw88");
		assertNotNull(again);
		// Same uid, so the password changed on the existing account rather than creating another.
		assertEquals(me.uid, again.uid);
	}
}
