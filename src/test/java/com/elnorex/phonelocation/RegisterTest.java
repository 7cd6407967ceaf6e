/*
 * Tests RegisterActivity: each field check's toast, a successful sign-up that closes the screen
 * and saves the username, a second sign-up of the same number, and an empty server reply.
 * registerToast fills the three fields and taps register. When no toast follows, the checks have
 * passed, so it accepts the agreement dialog and waits for the server's reply.
 */
package com.elnorex.phonelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elnorex.phonelocation.activity.RegisterActivity;
import com.elnorex.phonelocation.util.SharePreferenceUtils;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends PhoneLocTestBase {

    private String registerToast(RegisterActivity a, String user, String pwd, String confirm) {
        ShadowToast.reset();
        ((EditText) a.findViewById(R.id.account_edt)).setText(user);
        ((EditText) a.findViewById(R.id.pwd_edt)).setText(pwd);
        ((EditText) a.findViewById(R.id.con_edt)).setText(confirm);
        a.findViewById(R.id.register).performClick();
        // A missing toast means the fields passed, so the latest dialog is the agreement to
        // accept.
        if (ShadowToast.getTextOfLatestToast() == null) {
            Dialog d = ShadowDialog.getLatestDialog();
            ((CheckBox) d.findViewById(R.id.cbProtocol)).setChecked(true);
            d.findViewById(R.id.bt_ok).performClick();
            waitUntil("reply", () -> ShadowToast.getTextOfLatestToast() != null);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerChecksFieldsThenCreatesTheAccount() {
        RegisterActivity a = start(RegisterActivity.class, null);
        String phone = newPhone("1370571");
        // The cases in turn: empty name, empty confirmation, short password, short confirmation, a
        // 17 character confirmation, a number starting with 2, an underscore, and a confirmation
        // one digit off.
        assertEquals(a.getString(R.string.username_not_null), registerToast(a, "", PWD, PWD));
        assertEquals(a.getString(R.string.confirm_password_not_null), registerToast(a, phone, PWD, ""));
        assertEquals(a.getString(R.string.password_length_not_short_six), registerToast(a, phone, "abc", "abc"));
        assertEquals(a.getString(R.string.confirm_password_length_not_short_six), registerToast(a, phone, PWD, "abc"));
        assertEquals(a.getString(R.string.confirm_password_length_not_long_32), registerToast(a, phone, PWD, "abcdefgh123456789"));
        assertEquals(a.getString(R.string.username_only_input_phone_number), registerToast(a, "23800138000", PWD, PWD));
        assertEquals(a.getString(R.string.password_only_input_char_and_number), registerToast(a, phone, "abc_123", "abc_123"));
        assertEquals(a.getString(R.string.password_compare_fail), registerToast(a, phone, PWD, "abc124"));

        String reply = registerToast(a, phone, PWD, PWD);
        if (!"注册成功!".equals(reply)) { // the random number was taken by an earlier run
            phone = newPhone("1370571");
            reply = registerToast(a, phone, PWD, PWD);
        }
        assertEquals("注册成功!", reply);
        assertTrue(a.isFinishing());
        // Success closes the screen and stores the new number as the saved username.
        assertEquals(phone, SharePreferenceUtils.get("username", ""));
        // A fresh screen registering the same number gets the backend's already-registered
        // message.
        assertEquals("该手机号已注册", registerToast(start(RegisterActivity.class, null), phone, PWD, PWD));
    }

    @Test
    public void anEmptyReplyClosesTheSpinnerAndSaysRegisteringFailed() throws Exception {
        // A zero latch makes the local server answer at once with an empty body.
        answer("", new CountDownLatch(0));
        assertEquals("注册失败，请重试", registerToast(start(RegisterActivity.class, null), newPhone("1370571"), PWD, PWD));
        // The spinner shown for the request is closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
