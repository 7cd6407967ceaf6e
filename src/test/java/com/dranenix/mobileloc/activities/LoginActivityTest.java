/*
 * Drives LoginActivity by filling in the username and password fields and clicking login, against
 * a backend and XMPP server reached over the network. Accounts come from
 * SocialTestSupport.register; the tests use index 0 of its result as the uid and index 1 as the
 * login name. A good login must end in MainActivity, an authenticated XMPP session, the stored uid
 * and a LoginLocateService started as a manual login. The failing cases check field errors, a
 * toast and the no-network dialog. tearDown logs out so the next test starts with no current user.
 */
package com.dranenix.mobileloc.activities;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.services.LoginLocateService;
import com.dranenix.xmpp.XmppManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void tearDown() {
        AccManager.get().logout();
    }

    /**
     * Each call builds a fresh activity, so field errors and pending work from an earlier call do
     * not carry over.
     */
    private static LoginActivity typeAndLogin(String account, String pwd) {
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) act.findViewById(R.id.username)).setText(account);
        ((EditText) act.findViewById(R.id.password)).setText(pwd);
        act.findViewById(R.id.login).performClick();
        return act;
    }

    @Test
    public void logsInOverHttpAndXmppAndPrefillsTheAccountNextTime() throws Exception {
        String[] u = SocialTestSupport.register("小明", "M");
        final LoginActivity act = typeAndLogin(u[1], SocialTestSupport.PWD);
        final Intent[] next = new Intent[1];
        // The login finishes off the click path, so await polls until an activity start is
        // recorded; the one-element array lets the lambda pass the intent out.
        await("MainActivity", () -> (next[0] = shadowOf(act).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(XmppManager.get().isAuthenticated());
        // The XMPP user is the uid, not the phone number that was typed, at the mobileloc.local
        // domain with the mobileloc resource.
        assertEquals(u[0] + "@mobileloc.local/mobileloc", XmppManager.get().conn().getUser());
        assertEquals(u[0], SysUtil.getPref("com.dranenix.extra.UID"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LoginLocateService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("com.dranenix.extra.LOGIN_MANUAL", false));

        // A fresh LoginActivity must prefill the username with the account that last logged in.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(u[1], ((EditText) again.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void refusesBadInputWrongPasswordAndNoNetwork() throws Exception {
        // "12345" is neither a phone number nor an email address, so validation flags the username
        // field; the next call uses a valid address with an empty password so that only the
        // password field is flagged.
        LoginActivity act = typeAndLogin("12345", "x");
        assertEquals("请输入合法的手机号或邮箱地址！", ((EditText) act.findViewById(R.id.username)).getError().toString());
        act = typeAndLogin("someone@example.com", "");
        assertEquals("请输入密码！", ((EditText) act.findViewById(R.id.password)).getError().toString());

        String[] u = SocialTestSupport.register("小刚", "M");
        typeAndLogin(u[1], "wrong1");
        // A wrong password passes local validation and is refused after the request, so it shows
        // up as a toast rather than a field error, and no user becomes current.
        await("wrong password toast", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AccManager.get().getCurUser());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even the correct password leads to a showing dialog and no
        // current user.
        shadowOf(cm).setActiveNetworkInfo(null);
        typeAndLogin(u[1], SocialTestSupport.PWD);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(AccManager.get().getCurUser());
    }
}
