/*
 * Turns incoming XMPP messages into ChatRecord objects and converts Smack XMPPExceptions into
 * VidException. Both message methods check for the multimedia extension first, then fall back to
 * the first XHTML body and then to the plain body. parseChatMessage only builds the record.
 * saveChatRecord also writes the decoded audio or image file under the SD card directory if it is
 * absent, and stores the record through DbCacheHolder.
 */
package com.dranenix.mobileloc.xmpp;

import android.util.Log;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.java.Base64Coder;
import com.dranenix.acmn.utils.java.FileUtil;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.utils.MD5;
import com.dranenix.mobileloc.vos.ChatRecord;
import com.dranenix.xmpp.XmppErrorCode;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.entities.XmppEnums.ChatType;
import com.dranenix.xmpp.exts.MultimediaExt;

import java.io.File;
import java.util.Date;
import java.util.Iterator;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.XHTMLManager;

public class VXmppUtil {

	/**
	 * Returns null when there is no extension, no XHTML body and no plain body; the sender is
	 * taken from msg.getFrom() and isSelf is always false.
	 */
	public static ChatRecord parseChatMessage(Message msg) {
		MultimediaExt ext = (MultimediaExt) msg.getExtension(
				"multimedia", "http://www.dranenix.com/multimedia");
		ChatRecord chatRecord = new ChatRecord();
		// parseName keeps the node part of the JID, so "alice@host/res" gives "alice".
		String participantUid = StringUtils.parseName(msg.getFrom());
		chatRecord.uid = participantUid;
		chatRecord.isSelf = false;
		chatRecord.sayTime = new Date();
		if (ext != null) {
			// 多媒体
			chatRecord.type = parseChatType(ext.type);
			if (chatRecord.type == ChatType.AUDIO) {
				// The file name comes from the MD5 of the Base64 payload, so the same content
				// always maps to the same name; saveChatRecord uses this naming too, so the paths
				// agree.
				String name = MD5.getMD5(ext.data) + ".amr";
				String fPath = FileStorage.buildChatAudioPath(name);
				chatRecord.data = fPath;
				chatRecord.during = (ext.during != null ? ext.during : 0);
			} else if (chatRecord.type == ChatType.IMAGE) {
				String name = MD5.getMD5(ext.data) + ".jpg";
				String fPath = FileStorage.buildChatImgPath(name);
				chatRecord.data = fPath;
			}
		} else {
			// Only the first XHTML body is used, and it is preferred over the plain body.
			Iterator<String> bodies = XHTMLManager.getBodies(msg);
			if (bodies != null && bodies.hasNext()) {
				chatRecord.data = bodies.next();
				chatRecord.type = ChatType.HTML;
			} else if (msg.getBody() != null) {
				chatRecord.data = msg.getBody();
				chatRecord.type = ChatType.TXT;
			} else {
				chatRecord = null;
			}
		}
		return chatRecord;
	}

	/**
	 * Unlike parseChatMessage, writes the media file to disk and saves the record; returns null,
	 * saving nothing, for a message with no content.
	 */
	public static ChatRecord saveChatRecord(String participantJid, Message msg,
			boolean isRead) {
		MultimediaExt ext = (MultimediaExt) msg.getExtension(
				"multimedia", "http://www.dranenix.com/multimedia");

		ChatRecord chatRecord = new ChatRecord();
		String participantUid = StringUtils.parseName(participantJid);
		chatRecord.uid = participantUid;
		// Compared as whole strings, so a full JID with a resource never equals a bare JID.
		chatRecord.isSelf = participantJid.equals(msg.getTo());
		chatRecord.isRead = isRead;
		chatRecord.sayTime = new Date();
		File file = null;
		if (ext != null) {
			// 多媒体
			chatRecord.type = parseChatType(ext.type);
			if (chatRecord.type == ChatType.AUDIO) {
				String name = MD5.getMD5(ext.data) + ".amr";
				String fPath = FileStorage.buildChatAudioPath(name);
				// The file is resolved against the SD card directory, but data keeps only the
				// relative path.
				file = new File(VLib.getSdcardDir(), fPath);
				// A file with this name already holds the same payload, because the name is the
				// payload's hash, so decoding is skipped.
				if (!file.exists()) {
					byte[] decode = Base64Coder.decode(ext.data);
					FileUtil.saveToFile(decode, file);
				}
				chatRecord.data = fPath;
				chatRecord.during = (ext.during == null ? 0 : ext.during);
			} else if (chatRecord.type == ChatType.IMAGE) {
				String name = MD5.getMD5(ext.data) + ".jpg";
				String fPath = FileStorage.buildChatImgPath(name);
				file = new File(VLib.getSdcardDir(), fPath);
				if (!file.exists()) {
					byte[] decode = Base64Coder.decode(ext.data);
					FileUtil.saveToFile(decode, file);
				}
				chatRecord.data = fPath;
			}
			// Saved for every extension type, including unknown ones whose data is null.
			DbCacheHolder.saveChatRecord(chatRecord);
		} else {
			Iterator<String> bodies = XHTMLManager.getBodies(msg);
			if (bodies != null && bodies.hasNext()) {
				chatRecord.data = bodies.next();
				chatRecord.type = ChatType.HTML;
			} else if (msg.getBody() != null) {
				chatRecord.data = msg.getBody();
				chatRecord.type = ChatType.TXT;
			} else {
				return null;
			}
			DbCacheHolder.saveChatRecord(chatRecord);
		}
		return chatRecord;
	}

	private static ChatType parseChatType(String type) {
		if (type == null) {
			return ChatType.TXT;
		}
		try {
			// valueOf needs the exact constant name: "AUDIO" maps to AUDIO, but "audio" falls back
			// to TXT.
			return ChatType.valueOf(type);
		} catch (IllegalArgumentException e) {
			return ChatType.TXT;
		}
	}

	/**
	 * 把xmpp异常转换为VidException, 异常码是405时先进行登陆注销
	 * 
	 * @param e
	 * @throws VidException
	 */
	public static void processXmppException(XMPPException e)
			throws VidException {
		if (e.getXMPPError() != null) {
			XMPPError error = e.getXMPPError();
			switch (error.getCode()) {
			case XmppErrorCode.ERR_NOT_AUTHORIZED:
				throw new VidException(XmppErrorCode.ERR_NOT_AUTHORIZED, "not-authorized");
			case XmppErrorCode.ERR_BAD_REQUEST:
				throw new VidException(XmppErrorCode.ERR_BAD_REQUEST, "bad-request");
			case XmppErrorCode.ERR_NOT_ALLOWED:
				// Logs out of the session before throwing, and no error code is attached.
				XmppManager.get().logout();
				throw new VidException(e + "&" + e.getCause() + "#");
			case XmppErrorCode.ERR_REMOTE_SERVER_TIMEOUT:
				throw new VidException(XmppErrorCode.ERR_REMOTE_SERVER_TIMEOUT, "remote-server-timeout");
			case XmppErrorCode.ERR_NOT_ACCEPTABLE:
				throw new VidException(XmppErrorCode.ERR_NOT_ACCEPTABLE, "not-acceptable");
			case XmppErrorCode.ERR_CONFLICT:
				throw new VidException(XmppErrorCode.ERR_CONFLICT, "user already exists");
			}
		}
		// Errors with unmapped codes, or with no XMPPError at all, reach this check. Only a
		// no-response timeout is logged rather than thrown.
		if (!e.getMessage().contains("No response from the server")) {
			throw new VidException(e + "&" + e.getCause() + "#");
		}
		Log.e("test", "", e);
	}
}
