/*
 * Exercises the one-to-one chat screen against the live server reached through SocialTestSupport.
 * The app's user is registered and logged in there, while a second account connects as a plain
 * Smack XMPPConnection whose chat listener records each message it receives into got, a
 * copy-on-write list because Smack's thread adds to it while await lambdas read it. openChat saves
 * any given history in the local chat store before building the activity, so the screen loads it
 * on create. The tests cover history paging by pulling the list down, text, faces, voice and
 * pictures in both directions, unread marking on pause, and opening before login. Reflection
 * reaches the activity's recorder and player fields, and teardown disconnects the friend and logs
 * the app user out.
 */
package com.dranenix.mobileloc.activities;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.java.Base64Coder;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.ui.adapters.GridViewFaceAdapter;
import com.dranenix.mobileloc.ui.views.DropDownToRefreshListView;
import com.dranenix.mobileloc.vos.ChatRecord;
import com.dranenix.xmpp.entities.XmppEnums;
import com.dranenix.xmpp.exts.MultimediaExt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import javax.imageio.ImageIO;

/** One-to-one chat with a plain XMPP user. */
@RunWith(RobolectricTestRunner.class)
public class ChattingActivityTest {
    /**
     * The friend's own connection; it stays null in tests that never call openChat, which is why
     * tearDown checks it.
     */
    private XMPPConnection friend;
    /** Messages the friend received. */
    private final List<Message> got = new CopyOnWriteArrayList<Message>();
    /**
     * The friend's chat toward the app user, used to push replies into the open screen.
     */
    private Chat friendChat;
    private String myUid, friendUid;

    @After
    public void tearDown() {
        if (friend != null) {
            friend.disconnect();
        }
        SocialTestSupport.logout();
    }

    /** Two users; the app's user opens the chat with the other after the given history is stored. */
    private ActivityController<ChattingActivity> openChat(ChatRecord... history) throws Exception {
        // Index 0 serves as the uid and JID local part, index 1 is what login takes.
        String[] me = SocialTestSupport.register("我", "M");
        String[] f = SocialTestSupport.register("阿花", "F");
        myUid = me[0];
        friendUid = f[0];
        SocialTestSupport.login(me[1]);
        friend = SocialTestSupport.connect(friendUid);
        // Registered before any chat exists, so the chat the app creates when it first sends is
        // captured as well.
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
        // Each JID in these tests is a uid plus the fixed domain.
        friendChat = friend.getChatManager().createChat(myUid + "@mobileloc.local", null);
        // Every history record is bound to the friend's uid before saving, so the screen opened
        // for that JID loads them as its conversation; the caller's records are changed in place.
        for (ChatRecord r : history) {
            r.uid = friendUid;
            DbCacheHolder.saveChatRecord(r);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChattingActivity.class)
                .putExtra("com.dranenix.extra.JID", friendUid + "@mobileloc.local");
        // setup drives create, start and resume, so the stored history is already loaded when this
        // returns.
        return Robolectric.buildActivity(ChattingActivity.class, intent).setup();
    }

    /**
     * Builds a text record stamped now; uid is left for openChat to fill in.
     */
    private static ChatRecord record(String text, boolean read) {
        ChatRecord r = new ChatRecord();
        r.type = XmppEnums.ChatType.TXT;
        r.data = text;
        r.isRead = read;
        r.sayTime = new Date();
        return r;
    }

    /**
     * Reads rows from the adapter, not from laid-out views, so rows scrolled out of sight are
     * counted too.
     */
    private static List<ChatRecord> shown(DropDownToRefreshListView list) {
        ListAdapter a = list.getAdapter();
        List<ChatRecord> out = new java.util.ArrayList<ChatRecord>();
        for (int i = 0; i < a.getCount(); i++) {
            out.add((ChatRecord) a.getItem(i));
        }
        return out;
    }

    /**
     * Feeds a finger drag: DOWN at fromY, ten MOVE events 10 ms apart stepping evenly, then UP at
     * toY 120 ms after the start; from 10 to 600 each step is 59 px.
     */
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
        // 25 unread records, five more than the 20 shown first, so one pull brings the rest.
        ChatRecord[] history = new ChatRecord[25];
        for (int i = 0; i < 25; i++) {
            history[i] = record("旧消息" + i, false);
        }
        ActivityController<ChattingActivity> ctl = openChat(history);
        ChattingActivity act = ctl.get();
        final DropDownToRefreshListView list = act.findViewById(R.id.chat_list);

        // The newest 20 show, oldest first; pulling down at the top brings the 5 older ones.
        List<ChatRecord> rows = shown(list);
        assertEquals(20, rows.size());
        // Rows 0 to 19 are records 5 to 24: the newest 20, oldest first.
        assertEquals("旧消息5", rows.get(0).data);
        assertEquals("旧消息24", rows.get(19).data);
        // The pull is made at the top of the list, so scroll there and let layout settle before
        // dragging.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        drag(list, 10, 600);
        shadowOf(Looper.getMainLooper()).idle();
        // After the pull all 25 are shown, record 0 first.
        assertEquals(25, shown(list).size());
        assertEquals("旧消息0", shown(list).get(0).data);

        // Send, then receive: both stored and shown in order.
        ((EditText) act.findViewById(R.id.content)).setText("你好");
        act.findViewById(R.id.send_btn).performClick();
        await("friend gets it", () -> !got.isEmpty());
        assertEquals("你好", got.get(0).getBody());
        friendChat.sendMessage("你好呀");
        // 25 history rows plus the sent and the received message make 27.
        await("reply shown", () -> shown(list).size() == 27);
        rows = shown(list);
        // Row 25 is the message the app sent, row 26 the friend's reply.
        assertTrue(rows.get(25).isSelf);
        assertEquals("你好呀", rows.get(26).data);
        assertFalse(rows.get(26).isSelf);
        // Asking for up to 30 rows returns 27 once the reply is saved; saving is awaited apart
        // from showing.
        await("reply stored", () -> DbCacheHolder.getChatRecordCursor(0, 30, friendUid).getCount() == 27);
        // Offset 0 with a count of 2 gives the two latest messages, the sent one first, so the
        // query takes the newest records but lists them in time order.
        List<ChatRecord> stored = ChatRecord.fromCursor2List(DbCacheHolder.getChatRecordCursor(0, 2, friendUid));
        assertEquals("你好", stored.get(0).data);
        assertEquals("你好呀", stored.get(1).data);

        // Leaving the screen marks everything read.
        ctl.pause();
        // Pausing alone brings the friend's unread count to 0, without destroying the screen.
        assertEquals(0, DbCacheHolder.getUnReadNum(friendUid));
    }

    @Test
    public void messagesOfThisVisitThenOlderHistoryWithoutDuplicates() throws Exception {
        // 21 records already read, one more than the first page, so the later pull adds just
        // record 0.
        ChatRecord[] history = new ChatRecord[21];
        for (int i = 0; i < 21; i++) {
            history[i] = record("旧消息" + i, true);
        }
        ChattingActivity act = openChat(history).get();
        final DropDownToRefreshListView list = act.findViewById(R.id.chat_list);
        ((EditText) act.findViewById(R.id.content)).setText("你好");
        act.findViewById(R.id.send_btn).performClick();
        await("friend gets it", () -> !got.isEmpty());
        friendChat.sendMessage("你好呀");
        // The reply reaches the list on the main thread only: it waits for the main looper there.
        SocialTestSupport.awaitPost();
        // Before the posted reply runs, 20 history rows plus the sent message are shown.
        assertEquals(21, shown(list).size());
        await("reply shown", () -> shown(list).size() == 22);

        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        drag(list, 10, 600);
        shadowOf(Looper.getMainLooper()).idle();
        List<ChatRecord> rows = shown(list);
        // 23 rows with records 0 and 1 at the top: the pull added only the one older record and
        // repeated none of the rows already shown.
        assertEquals(23, rows.size());
        assertEquals("旧消息0", rows.get(0).data);
        assertEquals("旧消息1", rows.get(1).data);
    }

    @Test
    public void openedOfflineThenClosedOnline() throws Exception {
        String[] me = SocialTestSupport.register("我", "M");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChattingActivity.class)
                .putExtra("com.dranenix.extra.JID", me[0] + "@mobileloc.local");
        ActivityController<ChattingActivity> ctl = Robolectric.buildActivity(ChattingActivity.class, intent).setup();
        SocialTestSupport.login(me[1]);
        ctl.pause().stop().destroy();
        assertTrue(ctl.get().isDestroyed());
    }

    /** The chat row's view for record i. */
    private static View row(DropDownToRefreshListView list, int i) {
        // getView with no recycled view builds a fresh row, so this works whether or not record i
        // is on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private Message awaitMedia() throws Exception {
        // Media tests call this after their first send, so index 0 is the message carrying the
        // multimedia extension.
        await("media at the friend", () -> !got.isEmpty() && got.get(0).getExtension("multimedia", MultimediaExt.NAMESPACE) != null);
        return got.get(0);
    }

    @Test
    public void facesGoIntoTheTextAndShowInTheBubble() throws Exception {
        ChattingActivity act = openChat().get();
        // face_strs holds each face's text code; the first pager page is the one whose first cell
        // is face 0.
        String[] faces = act.getResources().getStringArray(R.array.face_strs);
        act.findViewById(R.id.face_btn).performClick();
        ViewPager pager = act.findViewById(R.id.viewpager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        GridView page = null;
        // Finds that page by its adapter's content instead of relying on the pager's child order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView gv = (GridView) pager.getChildAt(i);
            if (faces[0].equals(((GridViewFaceAdapter) gv.getAdapter()).getFaceChar(0))) {
                page = gv;
            }
        }
        // Clicking cell 2 puts face 2's code in the input, drawn as one ImageSpan over it.
        page.performItemClick(null, 2, page.getAdapter().getItemId(2));
        EditText content = act.findViewById(R.id.content);
        assertEquals(faces[2], content.getText().toString());
        assertEquals(1, content.getText().getSpans(0, faces[2].length(), ImageSpan.class).length);

        act.findViewById(R.id.send_btn).performClick();
        await("friend gets it", () -> !got.isEmpty());
        // The friend receives the face's plain text code as the body.
        assertEquals(faces[2], got.get(0).getBody());
        DropDownToRefreshListView list = act.findViewById(R.id.chat_list);
        TextView bubble = row(list, 0).findViewById(R.id.chat_content);
        // The sent row renders the same code as one image span again.
        assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, faces[2].length(), ImageSpan.class).length);
    }

    @Test
    public void voiceRecordedSentAndPlayed() throws Exception {
        ChattingActivity act = openChat().get();
        // The voice button swaps in the record button, which is then pressed and held.
        act.findViewById(R.id.voice_btn).performClick();
        View record = act.findViewById(R.id.record_btn);
        assertEquals(View.VISIBLE, record.getVisibility());
        long t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The microphone: what the recorder writes to its file.
        byte[] voice = "#!AMR\nvoice of the run".getBytes("UTF-8");
        // The path the activity's recorder was given as output, read from its shadow.
        File out = new File(((ShadowMediaRecorder) Shadow.extract(recorder(act))).getOutputPath());
        Files.write(out.toPath(), voice);
        // Held for 1.1 s, which the extension reports as a duration of 1, so the duration is in
        // whole seconds.
        Thread.sleep(1100);
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, 10, 0));

        MultimediaExt ext = (MultimediaExt) awaitMedia().getExtension("multimedia", MultimediaExt.NAMESPACE);
        assertEquals("AUDIO", ext.type);
        assertEquals(Integer.valueOf(1), ext.during);
        // The extension carries the file's bytes Base64-encoded, unchanged.
        assertArrayEquals(voice, Base64Coder.decode(ext.data));
        DropDownToRefreshListView list = act.findViewById(R.id.chat_list);
        ChatRecord sent = (ChatRecord) list.getAdapter().getItem(0);
        assertEquals(XmppEnums.ChatType.AUDIO, sent.type);
        // The record's data is a path relative to the sdcard dir, and the file there holds the
        // same bytes.
        File stored = new File(VLib.getSdcardDir(), sent.data);
        assertArrayEquals(voice, Files.readAllBytes(stored.toPath()));

        // A tap on the bubble plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stored.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The shadow player has to know the stored path before it can play it; then tapping the
        // bubble starts mRecordPlayer.
        row(list, 0).findViewById(R.id.chat_bubble).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player(act).isPlaying());
    }

    @Test
    public void pictureFromTheGallerySentReceivedAndOpened() throws Exception {
        ChattingActivity act = openChat().get();
        // A real 320x240 JPEG under the sdcard dir, so the screen can read and decode the picked
        // file.
        File picked = new File(VLib.getSdcardDir(), "picked.jpg");
        picked.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        act.findViewById(R.id.send_img_btn).performClick();
        // The image dialog's choose_from item starts a GET_CONTENT pick for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_from).performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick returns a file Uri pointing at the prepared JPEG.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        MultimediaExt ext = (MultimediaExt) awaitMedia().getExtension("multimedia", MultimediaExt.NAMESPACE);
        assertEquals("IMAGE", ext.type);

        // The friend's picture arrives, is saved under the chat pictures and opens full size.
        byte[] jpeg = Files.readAllBytes(picked.toPath());
        // The friend sends the same JPEG back as an IMAGE extension with no body.
        MultimediaExt back = new MultimediaExt();
        back.type = "IMAGE";
        back.data = new String(Base64Coder.encode(jpeg));
        Message m = new Message();
        m.addExtension(back);
        friendChat.sendMessage(m);
        final DropDownToRefreshListView list = act.findViewById(R.id.chat_list);
        // Row 0 is the sent picture, row 1 the received one.
        await("picture shown", () -> list.getAdapter().getCount() == 2);
        ChatRecord in = (ChatRecord) list.getAdapter().getItem(1);
        assertEquals(XmppEnums.ChatType.IMAGE, in.type);
        // buildChatImgPath with an empty name gives the chat-pictures prefix, so the saved
        // picture's relative path starts with it.
        assertTrue(in.data.startsWith(FileStorage.buildChatImgPath("")));
        // The file reaches the JPEG's full length only once saving is done, so its length is
        // polled.
        await("picture saved", () -> new File(VLib.getSdcardDir(), in.data).length() == jpeg.length);
        row(list, 1).findViewById(R.id.chat_bubble).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent full = shadowOf(act).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), full.getComponent().getClassName());
        // The full-size viewer gets the picture's canonical absolute path as the first album
        // entry.
        assertEquals(new File(VLib.getSdcardDir(), in.data).getCanonicalPath(),
                full.getStringArrayExtra("com.dranenix.extra.ALBUM_PATHS")[0]);
    }

    @Test
    public void pictureFromTheCameraSent() throws Exception {
        ChattingActivity act = openChat().get();
        act.findViewById(R.id.send_img_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_pic).performClick();
        Intent camera = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes its shot where the screen asked.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The EXTRA_OUTPUT Uri names the file the screen will read; the test creates its folder
        // and writes the shot there as a camera would.
        shot.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        // RESULT_OK with null data, as a camera returns after writing to EXTRA_OUTPUT.
        shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);

        MultimediaExt ext = (MultimediaExt) awaitMedia().getExtension("multimedia", MultimediaExt.NAMESPACE);
        assertEquals("IMAGE", ext.type);
        BufferedImage got = ImageIO.read(new java.io.ByteArrayInputStream(Base64Coder.decode(ext.data)));
        // For 320x240, 320*3 and 240*4 are both 960, so the sent image keeps the shot's shape even
        // if it was scaled.
        assertEquals(got.getWidth() * 3, got.getHeight() * 4); // the shot, in its 4:3
        ChatRecord sent = (ChatRecord) ((DropDownToRefreshListView) act.findViewById(R.id.chat_list)).getAdapter().getItem(0);
        assertEquals(XmppEnums.ChatType.IMAGE, sent.type);
        assertTrue(sent.isSelf);
        // After sending, the temporary camera file has been removed.
        assertFalse(shot.exists());
    }

    /**
     * Reads a private field of the activity by reflection.
     */
    private static Object field(ChattingActivity act, String name) throws Exception {
        Field f = ChattingActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(act);
    }

    private static MediaRecorder recorder(ChattingActivity act) throws Exception {
        return (MediaRecorder) field(act, "mRecorder");
    }

    private static MediaPlayer player(ChattingActivity act) throws Exception {
        return (MediaPlayer) field(act, "mRecordPlayer");
    }
}
