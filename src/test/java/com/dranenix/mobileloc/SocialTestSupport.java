package com.dranenix.mobileloc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranenix.acmn.utils.java.ReflectUtil;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.LocationManager;
import com.dranenix.mobileloc.services.LoginLocateService;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.inner.XmppListenerHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.VidReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.util.StringUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Users for the friends and chat tests on the running stand-ins: each registered on the backend
 * with a fresh phone number; one logged in through the app (with its background service, which
 * joins the app's XMPP listeners), the others as plain Smack clients.
 */
public final class SocialTestSupport {
    public static final String PWD = "secret1";
    private static final Random RND = new Random();

    /** Registers a user; returns {uid, phone}. */
    public static String[] register(String nick, String sex) throws Exception {
        String phone = "139" + (10000000 + RND.nextInt(89999999));
        String uid = HttpManager.get().register("PHONE", phone, PWD, sex, nick);
        return new String[]{uid, phone};
    }

    private static ServiceController<LoginLocateService> sService;

    /** Logs the app in as this phone user and starts its background service. */
    public static User login(String phone) throws Exception {
        // Each test has a new Application and so a new XmppManager: the account manager made in
        // an earlier test would still hold the old one.
        Field acc = AccManager.class.getDeclaredField("sInstance");
        acc.setAccessible(true);
        acc.set(null, null);
        User u = AccManager.get().login("PHONE", phone, PWD);
        sService = Robolectric.buildService(LoginLocateService.class).create();
        return u;
    }

    /**
     * Stops the service and logs the app out; the XMPP listeners of this test's screens are
     * dropped with it, so later tests do not call them.
     */
    public static void logout() {
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
        AccManager.get().logout();
        // The service asks for a position when a friend comes online: that location manager
        // belongs to this test's application.
        LocationManager.get().destroy();
        try {
            Field f = XmppListenerHolder.class.getDeclaredField("sListeners");
            f.setAccessible(true);
            ((List<?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A plain XMPP client for another user. Subscriptions are answered by hand: a subscribe is
     * approved (as the app does for one it asked for itself).
     */
    public static XMPPConnection connect(String uid) throws Exception {
        ConnectionConfiguration cc = new ConnectionConfiguration(Config.XMPP_HOST, Config.XMPP_PORT, Config.XMPP_DOMAIN);
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        cc.setSASLAuthenticationEnabled(false);
        cc.setReconnectionAllowed(false);
        final XMPPConnection conn = new XMPPConnection(cc);
        connectAsOtherDevice(conn);
        conn.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        conn.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet p) {
                if (((Presence) p).getType() == Presence.Type.subscribe) {
                    Presence ok = new Presence(Presence.Type.subscribed);
                    ok.setTo(p.getFrom());
                    conn.sendPacket(ok);
                }
            }
        }, new PacketTypeFilter(Presence.class));
        conn.login(uid, PWD, "test");
        return conn;
    }

    /**
     * Connects a client that stands for another device: the app's reconnection manager hooks every
     * connection created in this JVM, so its hook is off while this one is created; the client then
     * carries none of it and does not become the manager's connection.
     */
    @SuppressWarnings("unchecked")
    public static void connectAsOtherDevice(XMPPConnection conn) throws XMPPException {
        Set<ConnectionCreationListener> hooks = (Set<ConnectionCreationListener>) ReflectUtil.getField(Connection.class, "connectionEstablishedListeners");
        List<ConnectionCreationListener> appHooks = new ArrayList<ConnectionCreationListener>();
        for (ConnectionCreationListener hook : hooks) {
            if (hook.getClass().getName().startsWith(VidReconnectionManager.class.getName())) {
                appHooks.add(hook);
            }
        }
        hooks.removeAll(appHooks);
        try {
            conn.connect();
        } finally {
            hooks.addAll(appHooks);
        }
    }

    /** Makes the app's user and this client friends both ways, in the app's group (or none). */
    public static void befriend(final XMPPConnection friend, String group) throws Exception {
        final String friendJid = StringUtils.parseBareAddress(friend.getUser());
        final String myJid = StringUtils.parseBareAddress(XmppManager.get().conn().getUser());
        XmppManager.get().addFriend(friendJid, StringUtils.parseName(friendJid), group == null ? null : new String[]{group});
        await("request approved", () -> type(XmppManager.get().conn().getRoster(), friendJid) == ItemType.to);
        friend.getRoster().createEntry(myJid, StringUtils.parseName(myJid), null);
        await("friends", () -> type(XmppManager.get().conn().getRoster(), friendJid) == ItemType.both
                && type(friend.getRoster(), myJid) == ItemType.both);
    }

    public static ItemType type(Roster roster, String jid) {
        RosterEntry e = roster.getEntry(jid);
        return e == null ? null : e.getType();
    }

    /** Waits (15 s at most) until background work has posted to the main looper, without running the post. */
    public static void awaitPost() throws Exception {
        for (long end = System.currentTimeMillis() + 15000;
                shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    /** Runs the main looper until the condition holds (fails after 15 s). */
    public static void await(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The main clock moves on with real time, so layout passes and delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
