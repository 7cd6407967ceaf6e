package com.dranenix.mobileloc.cache;

import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.vos.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory cache of the logged-in user's users, keyed by uid (like the database cache, it
 * belongs to one account: after a logout or a change of account it starts empty). getAllUser()
 * gives null until setUserCache has loaded the whole friend list; single users put in by
 * updateUser before that are found by getUser only.
 */
public class MemCacheHolder {
	private static final Map<String, User> sUsers = new LinkedHashMap<String, User>();
	private static boolean sLoaded;
	private static String sOwner;

	private static void checkOwner() {
		User cur = AccManager.get().getCurUser();
		String owner = cur == null ? null : cur.uid;
		if (owner == null ? sOwner != null : !owner.equals(sOwner)) {
			sUsers.clear();
			sLoaded = false;
			sOwner = owner;
		}
	}

	public static synchronized User getUser(String uid) {
		checkOwner();
		return sUsers.get(uid);
	}

	public static synchronized void updateUser(User user) {
		checkOwner();
		sUsers.put(user.uid, user);
	}

	public static synchronized void removeUser(String uid) {
		checkOwner();
		sUsers.remove(uid);
	}

	public static synchronized Collection<User> getAllUser() {
		checkOwner();
		return sLoaded ? new ArrayList<User>(sUsers.values()) : null;
	}

	/** A null collection leaves the cache unloaded, so the next getAllUser() loads again. */
	public static synchronized void setUserCache(Collection<User> users) {
		checkOwner();
		if (users == null) {
			return;
		}
		sUsers.clear();
		for (User user : users) {
			sUsers.put(user.uid, user);
		}
		sLoaded = true;
	}
}
