/*
 * Checks how VXmppUtil turns Smack chat messages into ChatRecords, saves them as files and DB
 * rows, and maps XMPPExceptions to VidExceptions. Messages are built locally with msg and media,
 * so the parsing test needs no connection. Only the save test logs in, and it logs out in a
 * finally block. Parsing prefers the media extension, then an XHTML body, then the plain body, and
 * it returns null when a message has none of them.
 */
package com.dranenix.mobileloc.xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.java.Base64Coder;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.utils.MD5;
import com.dranenix.mobileloc.vos.ChatRecord;
import com.dranenix.xmpp.entities.XmppEnums.ChatType;
import com.dranenix.xmpp.exts.MultimediaExt;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.XHTMLManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How chat messages become records, and XMPP errors VidExceptions. */
@RunWith(RobolectricTestRunner.class)
public class VXmppUtilTest {

    /**
     * A chat message with the given sender and recipient; body may be null, as the no-content
     * cases need.
     */
    private static Message msg(String from, String to, String body) {
        Message m = new Message(to, Message.Type.chat);
        m.setFrom(from);
        m.setBody(body);
        return m;
    }

    /**
     * A media message from 20001 (resource "android") to 20002. The payload is Base64 text in the
     * extension, and during may be null.
     */
    private static Message media(String type, byte[] data, Integer during) {
        Message m = msg("20001@mobileloc.local/android", "20002@mobileloc.local", null);
        MultimediaExt ext = new MultimediaExt();
        ext.type = type;
        ext.data = new String(Base64Coder.encode(data));
        ext.during = during;
        m.addExtension(ext);
        return m;
    }

    @Test
    public void parseKeysBySenderAndPrefersMediaThenXhtmlThenBody() {
        ChatRecord txt = VXmppUtil.parseChatMessage(msg("20001@mobileloc.local/android", "me@mobileloc.local", "hi"));
        // The record's uid is the local part of the sender's JID, with domain and resource
        // dropped.
        assertEquals("20001", txt.uid);
        assertEquals(ChatType.TXT, txt.type);
        assertFalse(txt.isSelf);

        // This message has both a plain body and an XHTML body, and the XHTML one must win, giving
        // type HTML.
        Message both = msg("20001@mobileloc.local", "me@mobileloc.local", "plain");
        XHTMLManager.addBody(both, "<body><b>rich</b></body>");
        ChatRecord html = VXmppUtil.parseChatMessage(both);
        assertEquals(ChatType.HTML, html.type);
        assertTrue(html.data.contains("rich"));

        Message voice = media("AUDIO", new byte[]{1, 2, 3}, 4);
        ChatRecord audio = VXmppUtil.parseChatMessage(voice);
        MultimediaExt ext = (MultimediaExt) voice.getExtension("multimedia", MultimediaExt.NAMESPACE);
        // An audio record's data is a path named from the MD5 of the Base64 payload plus ".amr",
        // so the same payload always maps to the same file; during is copied as 4.
        assertEquals(FileStorage.buildChatAudioPath(MD5.getMD5(ext.data) + ".amr"), audio.data);
        assertEquals(4, audio.during);
        assertEquals(ChatType.IMAGE, VXmppUtil.parseChatMessage(media("IMAGE", new byte[]{9}, null)).type);
        // An unknown media type counts as text; a message with nothing in it gives no record.
        assertEquals(ChatType.TXT, VXmppUtil.parseChatMessage(media("SMELL", new byte[]{7}, null)).type);
        assertNull(VXmppUtil.parseChatMessage(msg("20001@mobileloc.local", "me@mobileloc.local", null)));
    }

    @Test
    public void saveWritesMediaOnceAndStoresTheRecord() throws Exception {
        String[] me = SocialTestSupport.register("我", "M");
        SocialTestSupport.login(me[1]);
        try {
            String friend = "20002@mobileloc.local";
            byte[] picture = {(byte) 0xFF, (byte) 0xD8, 5, 6, (byte) 0xFF, (byte) 0xD9};
            // With true as the last argument the record is the user's own, and its uid comes from
            // the first argument: "20002", although the message's sender is 20001.
            ChatRecord sent = VXmppUtil.saveChatRecord(friend, media("IMAGE", picture, null), true);
            assertTrue(sent.isSelf);
            assertEquals("20002", sent.uid);
            // data is a path relative to the sdcard directory, and the file holds the decoded
            // bytes.
            File file = new File(VLib.getSdcardDir(), sent.data);
            assertArrayEquals(picture, Files.readAllBytes(file.toPath()));
            // The same payload again reuses the file that is there.
            Files.write(file.toPath(), new byte[]{0});
            VXmppUtil.saveChatRecord(friend, media("IMAGE", picture, null), false);
            assertEquals(1, file.length());

            // A message with nothing to show (a chat state, say) is not stored.
            assertNull(VXmppUtil.saveChatRecord(friend, msg(friend, "me@mobileloc.local", null), false));
            // A friend JID with a resource still files the record under uid "20002".
            VXmppUtil.saveChatRecord("20002@mobileloc.local/android", msg("20002@mobileloc.local/android", "me@mobileloc.local", "收到"), false);
            List<ChatRecord> stored = ChatRecord.fromCursor2List(DbCacheHolder.getChatRecordCursor(0, 10, "20002"));
            // Three rows: the two image saves and this text; the null result was never stored.
            assertEquals(3, stored.size());
            assertEquals("收到", stored.get(2).data);
            assertFalse(stored.get(2).isSelf);
            // Two unread: the second image and the text were saved as received, while the first,
            // saved as the user's own, does not count.
            assertEquals(2, DbCacheHolder.getUnReadNum("20002"));
        } finally {
            SocialTestSupport.logout();
        }
    }

    @Test
    public void xmppErrorsMapToCodesAndATimeoutIsOnlyLogged() throws Exception {
        try {
            // A conflict error must become VidException code 409.
            VXmppUtil.processXmppException(new XMPPException(new XMPPError(XMPPError.Condition.conflict)));
            fail();
        } catch (VidException e) {
            assertEquals(409, e.getCode());
        }
        // This message must come back without throwing.
        VXmppUtil.processXmppException(new XMPPException("No response from the server."));
        try {
            // Any other XMPPException without an error element must throw, with its text kept in
            // the message.
            VXmppUtil.processXmppException(new XMPPException("stream closed"));
            fail();
        } catch (VidException e) {
            assertTrue(e.getMessage().contains("stream closed"));
        }
    }
}
