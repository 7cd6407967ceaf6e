/*
 * Checks the find-password screen for an email account: an address other than the logged-in user's
 * registered email gets a field error, while the right one brings the sent toast and then a
 * countdown that leaves the button unclickable.
 */
package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;
import android.widget.EditText;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.vos.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FindPwdActivityTest extends AccountTestBase {

	@Test
	public void onlyOwnEmailIsSentThenButtonWaits() throws Exception {
		// Built from a random phone number, so each run registers a fresh email.
		String email = "f" + newPhone() + "@example.com";
		HttpManager.get().register("EMAIL", email, PWD, "M", "finder");
		login(User.AccType.EMAIL, email, PWD);
		FindPwdActivity act = start(FindPwdActivity.class);
		EditText emailTxt = act.findViewById(R.id.email);
		final Button submit = act.findViewById(R.id.submit);

		emailTxt.setText("other@example.com");
		submit.performClick();
		assertEquals("这不是您的注册邮箱！", emailTxt.getError().toString());

		emailTxt.setText(email);
		submit.performClick();
		waitFor(() -> "密码已发送到邮箱，请注意查收！".equals(ShadowToast.getTextOfLatestToast()));
		// The button text ends with the seconds unit once the countdown runs.
		waitFor(() -> submit.getText().toString().endsWith("秒"));
		assertFalse(submit.isClickable());
	}
}
