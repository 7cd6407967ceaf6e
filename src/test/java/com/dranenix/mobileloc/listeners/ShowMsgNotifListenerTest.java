/*
 * Checks what happens when a friend's chat message arrives while no chat with that friend is open.
 * The app must store it as an unread incoming record in the DB cache and post a notification
 * tagged with the sender's uid and id 2. Opening that notification must start ChattingActivity,
 * which removes the notification and, once paused, resets the unread count. The friend is a plain
 * XMPP connection, closed in tearDown before the app logs out.
 */
package com.dranenix.mobileloc.listeners;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.activities.ChattingActivity;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.vos.ChatRecord;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A message that arrives while its chat is not open. */
@RunWith(RobolectricTestRunner.class)
public class ShowMsgNotifListenerTest {
    /**
     * Kept in a field so tearDown can disconnect it even after a failed assertion.
     */
    private XMPPConnection friend;

    @After
    public void tearDown() {
        if (friend != null) {
            friend.disconnect();
        }
        SocialTestSupport.logout();
    }

    @Test
    public void storedUnreadAndNotifiedThenOpenedFromTheNotification() throws Exception {
        String[] me = SocialTestSupport.register("我", "M");
        final String[] f = SocialTestSupport.register("阿强", "M");
        SocialTestSupport.login(me[1]);
        friend = SocialTestSupport.connect(f[0]);
        // The message goes to the app user's bare JID, and the chat is created with no listener
        // because the friend never reads replies.
        friend.getChatManager().createChat(me[0] + "@mobileloc.local", null).sendMessage("晚上吃饭吗");

        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        await("notification", () -> shadowOf(nm).getNotification(f[0], 2) != null);
        List<ChatRecord> stored = ChatRecord.fromCursor2List(DbCacheHolder.getChatRecordCursor(0, 5, f[0]));
        assertEquals(1, stored.size());
        assertEquals("晚上吃饭吗", stored.get(0).data);
        // isSelf false marks the record as received, not sent.
        assertFalse(stored.get(0).isSelf);
        assertEquals(1, DbCacheHolder.getUnReadNum(f[0]));
        Notification n = shadowOf(nm).getNotification(f[0], 2);
        // The ticker shows the sender's nickname, then " : ", then the message text.
        assertEquals("阿强 : 晚上吃饭吗", n.tickerText.toString());

        // The notification opens the chat, which clears it and, when left, the unread count.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The saved intent must target ChattingActivity, not some other screen.
        assertEquals(ChattingActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ChattingActivity> ctl = Robolectric.buildActivity(ChattingActivity.class, open).setup();
        await("notification cleared", () -> shadowOf(nm).getNotification(f[0], 2) == null);
        // pause stands for leaving the chat, and the unread count is checked only after it, as
        // zero.
        ctl.pause();
        assertEquals(0, DbCacheHolder.getUnReadNum(f[0]));
    }
}
