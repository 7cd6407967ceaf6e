package com.dranenix.mobileloc.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.inner.InnerHttpManagerImpl;
import com.dranenix.xmpp.XmppManager;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccManagerTest {

    @Test
    public void logoutClosesTheXmppAndBackendSessions() throws Exception {
        String[] u = SocialTestSupport.register("退出", "F");
        AccManager.get().login("PHONE", u[1], SocialTestSupport.PWD);
        XMPPConnection conn = XmppManager.get().conn();

        AccManager.get().logout();
        assertFalse(conn.isConnected());
        assertFalse(XmppManager.get().isAuthenticated());
        assertNull(AccManager.get().getCurUser());
        try {
            new InnerHttpManagerImpl().setUserInfo("nick", "x");
            fail("the backend session is still open");
        } catch (VidException e) {
            assertEquals(3, e.getCode());
        }
    }
}
