/*
 * Runs AccManager against the live XMPP server and HTTP backend, each test logging in with a
 * freshly registered account. Logout must close the XMPP connection and end the backend session.
 * getUserInfo must answer from a user cached in the DB even without any friend relationship.
 * Location pub and sub must return without throwing when the server has no pubsub node.
 */
package com.dranenix.mobileloc.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.inner.InnerHttpManagerImpl;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.exts.LocationExt;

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
        // The connection is captured before logout, so the assertion checks the very object the
        // session used.
        XMPPConnection conn = XmppManager.get().conn();

        AccManager.get().logout();
        assertFalse(conn.isConnected());
        assertFalse(XmppManager.get().isAuthenticated());
        assertNull(AccManager.get().getCurUser());
        try {
            // Any backend call works as a probe here: it has to fail with VidException code 3, and
            // reaching fail means the session outlived logout.
            new InnerHttpManagerImpl().setUserInfo("nick", "x");
            fail("the backend session is still open");
        } catch (VidException e) {
            assertEquals(3, e.getCode());
        }
    }

    @Test
    public void aUserCachedWithoutRelationshipIsRead() throws Exception {
        String[] other = SocialTestSupport.register("路人", "M");
        // Logs in as a second, new user, so the cached `other` is neither the current user nor a
        // friend.
        AccManager.get().login("PHONE", SocialTestSupport.register("本人", "F")[1], SocialTestSupport.PWD);
        User cached = new User();
        cached.uid = other[0];
        cached.nick = "路人";
        // Only uid and nick are cached, and getUserInfo has to return that cached nick.
        DbCacheHolder.addUser(cached);
        assertEquals("路人", AccManager.get().getUserInfo(other[0]).nick);
        AccManager.get().logout();
    }

    @Test
    public void aLocationNodeTheServerRefusesStopsPubAndSub() throws Exception {
        String[] u = SocialTestSupport.register("发布", "M");
        AccManager.get().login("PHONE", u[1], SocialTestSupport.PWD);
        // the stand-in XMPP server serves no pubsub, so no node can be had or created
        PubsubLocManager.get().pub(new LocationExt());
        PubsubLocManager.get().sub(SocialTestSupport.register("订阅", "F")[0]);
        AccManager.get().logout();
    }
}
