package com.dranenix.xmpp;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.xmpp.entities.XmppEnums;
import com.dranenix.xmpp.listeners.OnConnectionListener;
import com.dranenix.xmpp.listeners.OnUserStatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {
    private final List<String> events = new CopyOnWriteArrayList<String>();

    /** Like MainActivity's listener: one object for connection and friend events. */
    private class Recorder extends OnUserStatusListener.AbsOnUserStatusListener implements OnConnectionListener {
        public void onConnected() { events.add("connected"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onSameAccount() { events.add("sameAccount"); }
        public void onNetClose() { events.add("netClose"); }
        public void onReconnected() { events.add("reconnected"); }
        public void onError(Throwable e) { }
        @Override
        public void onPresenceChanged(String jid, XmppEnums.VPresence presence) { events.add("presence"); }
    }

    private final Recorder recorder = new Recorder();
    private final OnConnectionListener broken = new OnConnectionListener.AbsOnConnectionListener() {
        @Override
        public void onConnected() {
            throw new IllegalStateException("a faulty listener");
        }
    };

    @After
    public void tearDown() {
        XmppManager.get().removeXmppListener(broken);
        XmppManager.get().removeXmppListener(recorder);
        AccManager.get().logout();
    }

    @Test
    public void listenersGetTheirEventsPastAFaultyOneAndNoneAfterRemoval() throws Exception {
        String[] u = SocialTestSupport.register("监听", "M");
        XmppManager.get().addXmppListener(broken);
        XmppManager.get().addXmppListener(recorder);
        AccManager.get().login("PHONE", u[1], SocialTestSupport.PWD);
        assertEquals("connected", events.get(0));
        XmppManager.get().removeXmppListener(recorder);
        AccManager.get().logout();
        assertFalse(events.contains("disconnected"));
    }

    @Test
    public void loggedInElsewhereIsToldAndDoesNotFightBack() throws Exception {
        String[] u = SocialTestSupport.register("两处", "F");
        AccManager.get().login("PHONE", u[1], SocialTestSupport.PWD);
        XmppManager.get().addXmppListener(recorder);

        // the same account on another phone: same client resource, TLS + SASL like the app
        ConnectionConfiguration cc = new ConnectionConfiguration(Config.XMPP_HOST, Config.XMPP_PORT, Config.XMPP_DOMAIN);
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPConnection other = new XMPPConnection(cc);
        try {
            other.connect();
            other.login(u[0], SocialTestSupport.PWD, Config.APK_NAME);
            await("onSameAccount", () -> events.contains("sameAccount"));
            Thread.sleep(3000);
            assertTrue(other.isAuthenticated());
            assertFalse(XmppManager.get().isAuthenticated());
            assertEquals(1, events.stream().filter("sameAccount"::equals).count());
        } finally {
            other.disconnect();
        }
    }
}
