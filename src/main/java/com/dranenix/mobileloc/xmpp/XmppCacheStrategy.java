package com.dranenix.mobileloc.xmpp;

import com.dranenix.acmn.utils.java.ReflectUtil;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.cache.MemCacheHolder;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.IXmppStrategy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The app's IXmppStrategy: XMPP errors are shown as VidExceptions, user info that friends publish
 * goes into the local caches (memory and the logged-in user's database).
 */
public class XmppCacheStrategy implements IXmppStrategy {

	@Override
	public void onError(Exception e) {
		Throwable shown = e;
		if (e instanceof XMPPException) {
			try {
				VXmppUtil.processXmppException((XMPPException) e);
				return;
			} catch (VidException ve) {
				shown = ve;
			}
		}
		VidUtil.processException(shown);
	}

	/**
	 * @param entityUid the user's jid (or uid)
	 * @param args key, value, ... with User field names as keys (birth in epoch ms)
	 */
	@Override
	public void updateUserInfo(String entityUid, String... args) {
		String uid = toUid(entityUid);
		User memUser = MemCacheHolder.getUser(uid);
		boolean dbOpen = AccManager.get().getCurUser() != null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String key = args[i];
			String value = args[i + 1];
			Field field = userField(key);
			if (field == null) {
				continue;
			}
			if (memUser != null) {
				if (field.getType() == Date.class) {
					memUser.birth = new Date(Long.parseLong(value));
				} else {
					ReflectUtil.changeField(memUser, key, value);
				}
			}
			if (dbOpen) {
				// User.sex is kept in the column "gender"
				DbCacheHolder.updateUserInfo(uid, "sex".equals(key) ? "gender" : key, value);
			}
		}
	}

	@Override
	public void deleteUserInfo(String entityUid) {
		String uid = toUid(entityUid);
		MemCacheHolder.removeUser(uid);
		if (AccManager.get().getCurUser() != null) {
			DbCacheHolder.deleteUser(uid);
		}
	}

	private static String toUid(String jid) {
		return jid.indexOf('@') < 0 ? jid : StringUtils.parseName(jid);
	}

	/** The stored String/Date field of User with that name, or null (unknown, client-side or key fields). */
	private static Field userField(String name) {
		try {
			Field f = User.class.getField(name);
			boolean stored = !Modifier.isTransient(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())
					&& !"uid".equals(name) && !"jid".equals(name);
			return stored && (f.getType() == String.class || f.getType() == Date.class) ? f : null;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}
}
