package com.dranenix.mobileloc.activities;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.inner.InnerHttpManagerImpl;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.utils.EncryptUtil;
import com.dranenix.xmpp.XmppManager;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log out: "change user" in the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityChangeUserTest {

    @Test
    public void closesXmppAndBackendSessionsAndForgetsThePassword() throws Exception {
        String[] u = SocialTestSupport.register("退出", "F");
        AccManager.get().login("PHONE", u[1], SocialTestSupport.PWD);
        SysUtil.savePref("com.dranenix.extra.UID", u[0], "com.dranenix.extra.PASSWORD",
                EncryptUtil.encryptLocalPwd(SocialTestSupport.PWD));
        final XMPPConnection conn = XmppManager.get().conn();

        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        act.findViewById(R.id.change_user).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await("xmpp closed", () -> !conn.isConnected());
        assertFalse(XmppManager.get().isAuthenticated());
        assertNull(AccManager.get().getCurUser());
        assertNull(SysUtil.getPref("com.dranenix.extra.PASSWORD"));
        assertEquals(LogRegActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        await("backend session closed", () -> {
            try {
                new InnerHttpManagerImpl().setUserInfo("nick", "x");
                return false;
            } catch (VidException e) {
                return e.getCode() == 3;
            }
        });
    }
}
