/*
 * Tests friend requests end to end between the app's logged-in session and a second, plain XMPP
 * connection that plays the other user. The `other` helper opens that connection and records every
 * presence type it receives in `otherGot`, so tests can wait on what the app sent back.
 * `requestFrom` fills the shared fields `me`, `myJid`, `askerJid` and `nm`, which later steps of
 * the same test read. Each test drives the app through a notification or an activity, then waits
 * on roster item types or recorded presences. tearDown closes the remote connection and logs the
 * app out, so the next test starts with no session.
 */
package com.dranenix.mobileloc.listeners;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static com.dranenix.mobileloc.SocialTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.activities.FriendsActivity;
import com.dranenix.mobileloc.activities.PersonInfoActivity;
import com.dranenix.xmpp.XmppManager;

import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Friend requests between the app's user and plain XMPP users. */
@RunWith(RobolectricTestRunner.class)
public class FriendRosterListenerTest {
    /**
     * Kept in a field so tearDown can close it even when a test fails partway through.
     */
    private XMPPConnection other;
    /**
     * Copy-on-write because the packet listener adds from Smack's delivery thread while the test
     * thread reads it with contains.
     */
    private final CopyOnWriteArrayList<Presence.Type> otherGot = new CopyOnWriteArrayList<Presence.Type>();

    @After
    public void tearDown() {
        // Null when a test never calls `other`, or fails before it does.
        if (other != null) {
            other.disconnect();
        }
        SocialTestSupport.logout();
    }

    /** The other user's presence types are recorded. */
    private XMPPConnection other(String uid) throws Exception {
        other = SocialTestSupport.connect(uid);
        other.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet p) {
                // The cast holds because the PacketTypeFilter passed below lets only Presence
                // packets through.
                otherGot.add(((Presence) p).getType());
            }
        }, new PacketTypeFilter(Presence.class));
        return other;
    }

    /**
     * Set by requestFrom and read by the test that called it.
     */
    private NotificationManager nm;
    private String[] me;
    private String myJid;
    private String askerJid;

    /** A new user logs in and a plain XMPP user asks to be their friend; answers the request's notification. */
    private Notification requestFrom(String askerNick) throws Exception {
        me = SocialTestSupport.register("我", "M");
        String[] asker = SocialTestSupport.register(askerNick, "F");
        SocialTestSupport.login(me[1]);
        nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // JIDs are built from element 0 of a registration result on the fixed domain, while
        // element 1 is what login takes.
        myJid = me[0] + "@mobileloc.local";
        askerJid = asker[0] + "@mobileloc.local";
        // Adding the app user to the asker's roster sends the subscription request that the app's
        // listener turns into a notification.
        other(asker[0]).getRoster().createEntry(myJid, "我", null);
        // The request is handled asynchronously, so the test waits for the notification tagged
        // with the asker's JID and id 1 before it reads it.
        await("request notification", () -> shadowOf(nm).getNotification(askerJid, 1) != null);
        return shadowOf(nm).getNotification(askerJid, 1);
    }

    @Test
    public void requestNotifiedAndAcceptedFromTheNotification() throws Exception {
        Notification n = requestFrom("小红");
        // The asker's nickname appears in square brackets ahead of the fixed request text.
        assertEquals("[小红] 请求加您为好友", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Opening the notification shows the answer dialog; accepting makes both rosters "both".
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // Building the activity from the notification's saved intent stands for the user tapping
        // the notification; the focus callback is invoked by hand before the test waits for the
        // dialog.
        FriendsActivity act = Robolectric.buildActivity(FriendsActivity.class, open).setup().get();
        act.onWindowFocusChanged(true);
        await("answer dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "both" means a subscription in each direction, and it must hold on the asker's roster
        // and on the app's own roster.
        await("both rosters", () -> type(other.getRoster(), myJid) == ItemType.both
                && type(XmppManager.get().conn().getRoster(), askerJid) == ItemType.both);
        // Once the request is answered, its notification is gone.
        assertNull(shadowOf(nm).getNotification(askerJid, 1));
    }

    @Test
    public void rejectedRequestDoesNotComeBackAtNextLogin() throws Exception {
        // The request arrives and the notification is opened exactly as in the accepting test;
        // only the answer differs.
        Intent open = shadowOf(requestFrom("小兰").contentIntent).getSavedIntent();
        Robolectric.buildActivity(FriendsActivity.class, open).setup().get().onWindowFocusChanged(true);
        await("answer dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Adding me is allowed, so the requester was subscribed at once; the refusal revokes that.
        await("subscribed at once", () -> type(other.getRoster(), myJid) == ItemType.to);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the refusal, the asker's entry keeps no subscription in either direction.
        await("subscription revoked", () -> type(other.getRoster(), myJid) == ItemType.none);
        // The next login brings no request again.
        SocialTestSupport.logout();
        SocialTestSupport.login(me[1]);
        // The sleep and the looper idle give any redelivered request time to be handled before the
        // test checks that no notification exists.
        Thread.sleep(2000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(askerJid, 1));
    }

    @Test
    public void addFriendFromPersonInfoSendsTheRequest() throws Exception {
        // This local `me` shadows the field, because this test builds its own users instead of
        // calling requestFrom.
        String[] me = SocialTestSupport.register("我", "M");
        String[] friend = SocialTestSupport.register("小明", "M");
        SocialTestSupport.login(me[1]);
        final XMPPConnection b = other(friend[0]);
        // Opens the person page for the friend's uid, with the search-friend flag set to true.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonInfoActivity.class)
                .putExtra("com.dranenix.extra.FRIEND_UID", friend[0])
                .putExtra("com.dranenix.extra.IS_SEARCH_FRIEND", true);
        PersonInfoActivity act = Robolectric.buildActivity(PersonInfoActivity.class, intent).setup().get();
        final Button add = act.findViewById(R.id.add_friend);
        // The button's click listener is attached some time after setup, so the test waits until
        // one is present before clicking.
        await("add button", () -> add.hasOnClickListeners());
        assertEquals("添加好友", add.getText().toString());
        add.performClick();
        // Confirms the dialog that the add button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A subscribe presence arriving at the friend's connection shows that the request went
        // out.
        await("request at the other user", () -> otherGot.contains(Presence.Type.subscribe));
    }

    @Test
    public void requestRefusedWhileAddingMeIsOff() throws Exception {
        String[] me = SocialTestSupport.register("我", "M");
        String[] asker = SocialTestSupport.register("小刚", "M");
        // The preference is switched off before login, so it is already in place when the request
        // arrives.
        SysUtil.savePref("com.dranenix.pref.ALLOW_BE_FRIEND", false);
        SocialTestSupport.login(me[1]);
        XMPPConnection a = other(asker[0]);
        a.getRoster().createEntry(me[0] + "@mobileloc.local", "我", null);
        // An unsubscribed presence sent back to the asker is the automatic refusal.
        await("refusal", () -> otherGot.contains(Presence.Type.unsubscribed));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A refused request leaves no notification of any kind.
        assertEquals(0, shadowOf(nm).size());
    }
}
