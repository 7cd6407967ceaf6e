/*
 * Holds a user profile and maps it between an SQLite row, ContentValues and JSON. fromCursor reads
 * one row, fromCursorToList walks a cursor from its first row and closes it, and toContentValues
 * writes back only the fields that are set. These three share column names, with sex stored as
 * gender and shareLoc as shareloc. displayName picks the label shown for the user.
 */
package com.dranenix.mobileloc.vos;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.dranenix.acmn.utils.optional.andr.CursorUtil;
import com.dranenix.xmpp.entities.XmppEnums;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 用户
 * 
 */
public class User {
	public static enum AccType {
		UID, PHONE, EMAIL, SINA, QQ
	}

	// ---------------------------------
	// 以下字段参与序列化
	// ---------------------------------
	public String uid;// 用户ID
	public String jid;// XMPP Jid
	public String avatarUri;// 头像
	public String nick;// 昵称
	public String phone;// 手机号码
	public String email;// 邮箱
	public String sina;// 新浪ID
	public String qq;// 腾讯QQ
	public String remark;// 备注(备注名称)
	public String sex;// 性别
	public String address;// 地址
	public String signature;// 个性签名
	public Date birth;// 生日
	public XmppEnums.Friendship relationship;
	public String shareLoc;//位置共享状态

	// ---------------------------------
	// 以下字段不参与序列化
	// ---------------------------------
	public transient XmppEnums.VPresence presence;
	public transient String groupName;
	public transient String passwd;

	public String displayName() {
		// Falls back in a fixed order: remark, nick, phone, email, qq, sina, then uid. A user with
		// only a phone and a qq therefore shows the phone.
		return remark != null ? remark
				: nick != null ? nick : phone != null ? phone : email != null ?
						email : qq != null ? qq : sina != null ? sina : uid;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}

	public static List<User> fromCursorToList(Cursor cursor) {
		// The finally block closes the cursor even when a row fails to convert; an empty cursor
		// counts as after-last, giving an empty list.
		cursor.moveToFirst();
		List<User> userList = new ArrayList<User>(cursor.getCount());
		try {
			while (!cursor.isAfterLast()) {
				// fromCursor does not return null here, since the loop only runs when the cursor
				// has rows.
				User user = User.fromCursor(cursor);
				userList.add(user);
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return userList;
	}

	public static User fromCursor(Cursor cursor) {
		User user = null;
		// Reads the cursor's current row without moving it; a cursor with no rows yields null.
		if (cursor.getCount() != 0) {
			user = new User();
			user.uid = CursorUtil.getString(cursor, "uid");
			user.jid = CursorUtil.getString(cursor, "jid");
			user.nick = CursorUtil.getString(cursor, "nick");
			user.remark = CursorUtil.getString(cursor, "remark");
			user.phone = CursorUtil.getString(cursor, "phone");
			user.email = CursorUtil.getString(cursor, "email");
			user.qq = CursorUtil.getString(cursor, "qq");
			user.sina = CursorUtil.getString(cursor, "sina");
			user.birth = CursorUtil.getDate(cursor, "birth");
			user.avatarUri = CursorUtil
					.getString(cursor, "avatarUri");
			user.sex = CursorUtil.getString(cursor, "gender");
			user.address = CursorUtil.getString(cursor, "address");
			user.signature = CursorUtil
					.getString(cursor, "signature");
			// relationship must hold a Friendship name or be empty (a user saved without one); any
			// other value makes valueOf throw.
			String relationship = CursorUtil.getString(cursor, "relationship");
			user.relationship = relationship == null ? null : XmppEnums.Friendship.valueOf(relationship);
			user.shareLoc = CursorUtil.getString(cursor, "shareloc");
		}
		return user;
	}

	public static ContentValues toContentValues(User user) {
		ContentValues values = new ContentValues();
		// uid and jid are always put. Every other column is left out when its field is null, so an
		// update keeps the stored value instead of clearing it.
		values.put("uid", user.uid);
		values.put("jid", user.jid);
		if (user.nick != null)
			values.put("nick", user.nick);
		if (user.remark != null)
			values.put("remark", user.remark);
		if (user.phone != null)
			values.put("phone", user.phone);
		if (user.email != null)
			values.put("email", user.email);
		if (user.qq != null)
			values.put("qq", user.qq);
		if (user.sina != null)
			values.put("sina", user.sina);
		if (user.birth != null) {
			// Birth is written as its millisecond count in text form.
			values.put("birth", "" + user.birth.getTime());
		}
		if (user.avatarUri != null)
			values.put("avatarUri", user.avatarUri);
		if (user.sex != null)
			values.put("gender", user.sex);
		if (user.address != null)
			values.put("address", user.address);
		if (user.signature != null)
			values.put("signature", user.signature);
		if (user.relationship != null)
			values.put("relationship", user.relationship.toString());
		if (user.shareLoc != null)
			values.put("shareloc", user.shareLoc);
		return values;
	}
}
