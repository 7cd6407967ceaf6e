/*
 * Exercises LoginActivity: logging in by itself from saved credentials, and the agreement that a
 * first login must accept in a dialog and then on ProtocolActivity. It also covers the toasts for
 * bad fields, a wrong password and a VIP reply without a head. loginToast fills both fields, taps
 * login and returns the toast that follows.
 */
package com.elnorex.phonelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnorex.phonelocation.activity.LoginActivity;
import com.elnorex.phonelocation.activity.ProtocolActivity;
import com.elnorex.phonelocation.gson.GsonUtil;
import com.elnorex.phonelocation.net.VipInfoResponseBean;
import com.elnorex.phonelocation.util.SharePreferenceUtils;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.widget.CheckBox;

public class LoginTest extends PhoneLocTestBase {


    @Test
    public void launchLogsInWithSavedCredentials() {
        String phone = newLoggedInUser("1380013");
        grantPhoneAndLocation(phone);
        SharePreferenceUtils.put("username", phone);
        SharePreferenceUtils.put("userpwd", PWD);
        SharePreferenceUtils.put("is_first_login", false);
        LoginActivity a = start(LoginActivity.class, null);
        assertEquals(phone, ((EditText) a.findViewById(R.id.account_edt)).getText().toString());
        // next waits for the first started screen that names a component, so MainActivity must
        // follow without a tap; the default true on is_vip then makes FALSE proof that login
        // stored a non-VIP state.
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals(Boolean.FALSE, SharePreferenceUtils.get("is_vip", true));
    }

    @Test
    public void firstLoginShowsTheAgreement() {
        // No preferences are stored here, so is_first_login has no saved value and login goes
        // through the agreement.
        String phone = newLoggedInUser("1380013");
        LoginActivity a = start(LoginActivity.class, null);
        a.findViewById(R.id.tvProtocol).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        Button ok = d.findViewById(R.id.bt_ok);
        // The dialog's OK stays disabled until its box is checked.
        assertFalse(ok.isEnabled());
        ((CheckBox) d.findViewById(R.id.cbProtocol)).setChecked(true);
        ok.performClick();
        // Running the main looper lets the accepted dialog update the screen's own box and label.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) a.findViewById(R.id.cbProtocol)).isChecked());
        assertEquals("《手机定位协议》已阅读", ((TextView) a.findViewById(R.id.tvProtocol)).getText().toString());

        ((EditText) a.findViewById(R.id.account_edt)).setText(phone);
        ((EditText) a.findViewById(R.id.pwd_edt)).setText(PWD);
        // On a first login the next screen is ProtocolActivity rather than MainActivity.
        a.findViewById(R.id.login).performClick();
        Intent i = next(a);
        assertEquals(ProtocolActivity.class.getName(), i.getComponent().getClassName());

        ProtocolActivity p = start(ProtocolActivity.class, i);
        Button pOk = p.findViewById(R.id.bt_ok);
        assertFalse(pOk.isEnabled());
        ((CheckBox) p.findViewById(R.id.cbProtocol)).setChecked(true);
        pOk.performClick();
        assertEquals(MainActivity.class.getName(), next(p).getComponent().getClassName());
        assertEquals(Boolean.FALSE, SharePreferenceUtils.get("is_first_login", true));
    }

    private String loginToast(LoginActivity a, String user, String pwd) {
        // Clearing first makes the wait below see this tap's toast, not one left by an earlier
        // call.
        ShadowToast.reset();
        ((EditText) a.findViewById(R.id.account_edt)).setText(user);
        ((EditText) a.findViewById(R.id.pwd_edt)).setText(pwd);
        a.findViewById(R.id.login).performClick();
        waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginChecksFieldsAndPassword() {
        String phone = newLoggedInUser("1380013");
        LoginActivity a = start(LoginActivity.class, null);
        // Each case breaks one rule: an empty name, a five digit name, a three character password,
        // a 17 character password, an eleven digit number the phone check rejects, and a password
        // with a space and a symbol.
        assertEquals(a.getString(R.string.username_not_null), loginToast(a, "", PWD));
        assertEquals(a.getString(R.string.username_length_not_short_six), loginToast(a, "13800", PWD));
        assertEquals(a.getString(R.string.password_length_not_short_six), loginToast(a, phone, "abc"));
        assertEquals(a.getString(R.string.confirm_password_length_not_long_32), loginToast(a, phone, "abcdefgh123456789"));
        assertEquals(a.getString(R.string.username_only_input_phone_number), loginToast(a, "12345678901", PWD));
        assertEquals(a.getString(R.string.password_only_input_char_and_number), loginToast(a, phone, "abc 12$"));
        assertEquals("用户名或密码错误", loginToast(a, phone, "wrong123"));
        // A wrong password is reported with the backend's message and empties the password field.
        assertEquals("", ((EditText) a.findViewById(R.id.pwd_edt)).getText().toString());
        // A reply parsed from an empty JSON object has no head, and the screen answers it with its
        // generic login failure toast.
        EventBus.getDefault().post(GsonUtil.gson().fromJson("{}", VipInfoResponseBean.class)); // a VIP reply without head
        assertEquals("登录失败，请重试", ShadowToast.getTextOfLatestToast());
        assertNotNull(a);
    }
}
