package com.dranenix.mobileloc.activities;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.ui.views.DropDownToRefreshListView;
import com.dranenix.mobileloc.vos.ChatRecord;
import com.dranenix.xmpp.entities.XmppEnums;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** One-to-one chat with a plain XMPP user. */
@RunWith(RobolectricTestRunner.class)
public class ChattingActivityTest {
    private XMPPConnection friend;
    /** Messages the friend received. */
    private final List<Message> got = new CopyOnWriteArrayList<Message>();
    private Chat friendChat;
    private String myUid, friendUid;

    @After
    public void tearDown() {
        if (friend != null) {
            friend.disconnect();
        }
        SocialTestSupport.logout();
    }

    private ActivityController<ChattingActivity> openChat() throws Exception {
        String[] me = SocialTestSupport.register("我", "M");
        String[] f = SocialTestSupport.register("阿花", "F");
        myUid = me[0];
        friendUid = f[0];
        SocialTestSupport.login(me[1]);
        friend = SocialTestSupport.connect(friendUid);
        friend.getChatManager().addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean local) {
                chat.addMessageListener(new MessageListener() {
                    @Override
                    public void processMessage(Chat c, Message m) {
                        got.add(m);
                    }
                });
            }
        });
        friendChat = friend.getChatManager().createChat(myUid + "@mobileloc.local", null);
        return null;
    }

    private static ChatRecord record(String uid, String text, boolean read) {
        ChatRecord r = new ChatRecord();
        r.uid = uid;
        r.type = XmppEnums.ChatType.TXT;
        r.data = text;
        r.isRead = read;
        r.sayTime = new Date();
        return r;
    }

    private static List<ChatRecord> shown(DropDownToRefreshListView list) {
        ListAdapter a = list.getAdapter();
        List<ChatRecord> out = new java.util.ArrayList<ChatRecord>();
        for (int i = 0; i < a.getCount(); i++) {
            out.add((ChatRecord) a.getItem(i));
        }
        return out;
    }

    private static void drag(DropDownToRefreshListView list, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void textChatHistoryAndUnread() throws Exception {
        openChat();
        for (int i = 0; i < 25; i++) {
            DbCacheHolder.saveChatRecord(record(friendUid, "旧消息" + i, false));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChattingActivity.class)
                .putExtra("com.dranenix.extra.JID", friendUid + "@mobileloc.local");
        ActivityController<ChattingActivity> ctl = Robolectric.buildActivity(ChattingActivity.class, intent).setup();
        ChattingActivity act = ctl.get();
        final DropDownToRefreshListView list = act.findViewById(R.id.chat_list);

        // The newest 20 show, oldest first; pulling down at the top brings the 5 older ones.
        List<ChatRecord> rows = shown(list);
        assertEquals(20, rows.size());
        assertEquals("旧消息5", rows.get(0).data);
        assertEquals("旧消息24", rows.get(19).data);
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        drag(list, 10, 600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25, shown(list).size());
        assertEquals("旧消息0", shown(list).get(0).data);

        // Send, then receive: both stored and shown in order.
        ((EditText) act.findViewById(R.id.content)).setText("你好");
        act.findViewById(R.id.send_btn).performClick();
        await("friend gets it", () -> !got.isEmpty());
        assertEquals("你好", got.get(0).getBody());
        friendChat.sendMessage("你好呀");
        await("reply shown", () -> shown(list).size() == 27);
        rows = shown(list);
        assertTrue(rows.get(25).isSelf);
        assertEquals("你好呀", rows.get(26).data);
        assertFalse(rows.get(26).isSelf);
        await("reply stored", () -> DbCacheHolder.getChatRecordCursor(0, 30, friendUid).getCount() == 27);
        List<ChatRecord> stored = ChatRecord.fromCursor2List(DbCacheHolder.getChatRecordCursor(0, 2, friendUid));
        assertEquals("你好", stored.get(0).data);
        assertEquals("你好呀", stored.get(1).data);

        // Leaving the screen marks everything read.
        ctl.pause();
        assertEquals(0, DbCacheHolder.getUnReadNum(friendUid));
    }
}
