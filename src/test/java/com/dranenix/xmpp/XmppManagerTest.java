/*
 * Tests XmppManager's listener dispatch, connection lifecycle and PEP delivery against a live XMPP
 * server. Recorder turns each callback into a string in `events`, and `broken` throws from
 * onConnected to show that one failing listener does not stop the others. tearDown removes both
 * listeners and logs out, so later tests start with neither one registered and no session. Tests
 * log in through AccManager, then check XmppManager's connection and authentication state, or
 * events from a second raw connection.
 */
package com.dranenix.xmpp;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.xmpp.entities.XmppEnums;
import com.dranenix.xmpp.listeners.OnConnectionListener;
import com.dranenix.xmpp.listeners.OnPepMsgReceivedListener;
import com.dranenix.xmpp.listeners.OnUserStatusListener;
import com.dranenix.xmpp.exts.CgUserIQ;
import com.dranenix.xmpp.exts.UserExt;
import com.dranenix.mobileloc.cache.MemCacheHolder;
import com.dranenix.mobileloc.vos.User;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.PEPManager;
import org.jivesoftware.smackx.packet.VidPepItem;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {
    /**
     * Copy-on-write because callbacks add from Smack's threads while the test thread reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    /** Like MainActivity's listener: one object for connection and friend events. */
    private class Recorder extends OnUserStatusListener.AbsOnUserStatusListener implements OnConnectionListener, OnPepMsgReceivedListener {
        public void onConnected() { events.add("connected"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onSameAccount() { events.add("sameAccount"); }
        public void onNetClose() { events.add("netClose"); }
        public void onReconnected() { events.add("reconnected"); }
        public void onError(Throwable e) { }
        @Override
        public void onPepMsgReceived(String fromJid, PacketExtension payload) { events.add("pep:" + payload.toXML()); }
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
        // broken is added before recorder, so "connected" reaching recorder shows that dispatch
        // went on past the exception.
        XmppManager.get().addXmppListener(broken);
        XmppManager.get().addXmppListener(recorder);
        AccManager.get().login("PHONE", u[1], SocialTestSupport.PWD);
        // "connected" must be the first event recorder sees.
        assertEquals("connected", events.get(0));
        XmppManager.get().removeXmppListener(recorder);
        AccManager.get().logout();
        // Once recorder is removed, logout's disconnect event must not reach it.
        assertFalse(events.contains("disconnected"));
    }

    @Test
    public void aNewLoginClosesTheLastConnectionAndAFailedOneLeavesNoneOpen() throws Exception {
        String[] u = SocialTestSupport.register("重登", "M");
        AccManager.get().login("PHONE", u[1], SocialTestSupport.PWD);
        XMPPConnection first = XmppManager.get().conn();
        // Added after the first login, so only the second login's events are recorded.
        XmppManager.get().addXmppListener(recorder);
        AccManager.get().login("PHONE", u[1], SocialTestSupport.PWD);
        assertFalse(first.isConnected());
        // The sleep leaves time for a late event, because logging in again on this same client
        // must not count as being logged in elsewhere.
        Thread.sleep(1000);
        assertFalse(events.contains("sameAccount"));
        assertTrue(XmppManager.get().isAuthenticated());
        try {
            // A wrong password must throw and leave XmppManager with no connection.
            XmppManager.get().login(u[0], "wrong");
            fail();
        } catch (RuntimeException expected) {
        }
        assertNull(XmppManager.get().conn());
    }

    @Test
    public void aCapabilityQueryClosesItsLevelOnlyWhenItOpenedOne() {
        CgUserIQ lvl = new CgUserIQ();
        lvl.code = "VIP";
        // Only the field that was set appears, nested under user in its own wrapper: code in lvl
        // and noAd in cap.
        assertEquals("<query xmlns=\"dranenix.xmpp\"><user><lvl><code>VIP</code></lvl></user></query>", lvl.getChildElementXML());
        CgUserIQ cap = new CgUserIQ();
        cap.noAd = "1";
        assertEquals("<query xmlns=\"dranenix.xmpp\"><user><cap><noAd>1</noAd></cap></user></query>", cap.getChildElementXML());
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
            SocialTestSupport.connectAsOtherDevice(other);
            other.login(u[0], SocialTestSupport.PWD, Config.APK_NAME);
            await("onSameAccount", () -> events.contains("sameAccount"));
            // After the event, the test waits three more seconds and checks that the other device
            // stays logged in, the app does not, and the event came exactly once.
            Thread.sleep(3000);
            assertTrue(other.isAuthenticated());
            assertFalse(XmppManager.get().isAuthenticated());
            assertEquals(1, events.stream().filter("sameAccount"::equals).count());
        } finally {
            other.disconnect();
        }
    }

    @Test
    public void infoAFriendPublishesOverPepReachesListenersAndTheCache() throws Exception {
        String[] friend = SocialTestSupport.register("朋友", "F");
        String[] u = SocialTestSupport.register("我", "M");
        AccManager.get().login("PHONE", u[1], SocialTestSupport.PWD);
        XmppManager.get().addXmppListener(recorder);
        User cached = new User();
        cached.uid = friend[0];
        // Only uid is cached. The later assertion reads this same object, so the PEP update must
        // change the cached instance in place.
        MemCacheHolder.updateUser(cached);

        final XMPPConnection other = SocialTestSupport.connect(friend[0]);
        try {
            // Answers every subscribe with a subscribed presence back to its sender, so the friend
            // accepts the app's request automatically.
            other.addPacketListener(p -> {
                Presence ok = new Presence(Presence.Type.subscribed);
                ok.setTo(p.getFrom());
                other.sendPacket(ok);
            }, new PacketFilter() {
                public boolean accept(Packet p) {
                    return p instanceof Presence && ((Presence) p).getType() == Presence.Type.subscribe;
                }
            });
            XmppManager.get().addFriend(friend[0] + "@mobileloc.local", "朋友", null);
            await("subscribed", () -> {
                RosterEntry e = other.getRoster().getEntry(u[0] + "@mobileloc.local");
                // "from" on the friend's roster means the app user now gets the friend's presence,
                // which PEP events to the app rely on.
                return e != null && e.getType() == RosterPacket.ItemType.from;
            });
            UserExt info = new UserExt();
            info.put("avatarUri", "/avatar/f.jpg");
            // The item is published on the friend's own connection and must reach the app both as
            // a listener event and as an update to the cached avatarUri.
            new PEPManager(other).publish(new VidPepItem(info));
            await("pep event", () -> events.contains("pep:" + info.toXML()));
            assertEquals("/avatar/f.jpg", cached.avatarUri);
        } finally {
            other.disconnect();
        }
    }
}
