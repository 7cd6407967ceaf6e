package com.dranenix.mobileloc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.services.LoginLocateService;
import com.dranenix.mobileloc.vos.User;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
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

    /** Stops the service and logs the app out. */
    public static void logout() {
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
        AccManager.get().logout();
    }

    /** A plain XMPP client for another user, answering subscriptions by hand. */
    public static XMPPConnection connect(String uid) throws Exception {
        ConnectionConfiguration cc = new ConnectionConfiguration(Config.XMPP_HOST, Config.XMPP_PORT, Config.XMPP_DOMAIN);
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        cc.setSASLAuthenticationEnabled(false);
        cc.setReconnectionAllowed(false);
        XMPPConnection conn = new XMPPConnection(cc);
        conn.connect();
        conn.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        conn.login(uid, PWD, "test");
        return conn;
    }

    /** Runs the main looper until the condition holds (fails after 15 s). */
    public static void await(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
