/*
 * Maps one chat message between an SQLite row and Java fields. fromCursor reads the cursor's
 * current row, fromCursor2List walks the whole cursor and closes it, and toContentValue builds the
 * values for an insert or update. All three share column names and encodings (booleans as 1/0,
 * time as epoch milliseconds), so a change on one side must be made on the others.
 */
package com.dranenix.mobileloc.vos;

import android.content.ContentValues;
import android.database.Cursor;

import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.acmn.utils.optional.andr.CursorUtil;
import com.dranenix.xmpp.entities.XmppEnums;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天记录
 * 
 */
public class ChatRecord {
	public String uid;
	public boolean isSelf;
	public boolean isRead;
	public XmppEnums.ChatType type;
	public String data;
	public int during;
	public Date sayTime;

	@Override
	public String toString() {
		return "[uid=" + uid + ",isSelf=" + isSelf + ",isRead=" + isRead
				+ ",type=" + type + ",data=" + data + ",during=" + during
				+ ",sayTime=" + CommUtil.formatDate(sayTime) + "]";
	}

	public static List<ChatRecord> fromCursor2List(Cursor cursor) {
		// Rows are read from last to first, so the list is in reverse cursor order; for an empty
		// cursor isBeforeFirst is already true and the list stays empty.
		cursor.moveToLast();
		List<ChatRecord> chatRec = new ArrayList<ChatRecord>(cursor.getCount());
		while (!cursor.isBeforeFirst()) {
			ChatRecord rec = fromCursor(cursor);
			chatRec.add(rec);
			cursor.moveToPrevious();
		}
		cursor.close();
		return chatRec;
	}

	public static ChatRecord fromCursor(Cursor cursor) {
		ChatRecord chatRec = new ChatRecord();
		chatRec.uid = CursorUtil.getString(cursor, "uid");
		chatRec.isSelf = CursorUtil.getInt(cursor, "is_self") == 1;
		chatRec.isRead = CursorUtil.getInt(cursor, "is_read") == 1;
		// type is stored as the enum name and read back with valueOf, so the stored text must
		// match a ChatType constant exactly or valueOf throws.
		chatRec.type = XmppEnums.ChatType
				.valueOf(CursorUtil.getString(cursor, "type"));
		chatRec.data = CursorUtil.getString(cursor, "data");
		chatRec.during = CursorUtil.getInt(cursor, "during");
		chatRec.sayTime = new Date(CursorUtil.getLong(cursor,
				"say_time"));
		return chatRec;
	}

	public static ContentValues toContentValue(ChatRecord chatRec) {
		ContentValues cv = new ContentValues();
		cv.put("uid", chatRec.uid);
		cv.put("is_self", chatRec.isSelf ? 1 : 0);
		cv.put("is_read", chatRec.isRead ? 1 : 0);
		cv.put("type", String.valueOf(chatRec.type));
		cv.put("data", chatRec.data);
		cv.put("during", chatRec.during);
		cv.put("say_time", chatRec.sayTime.getTime());
		return cv;
	}
}
