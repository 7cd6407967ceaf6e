package com.dranenix.mobileloc.cache;

import com.dranenix.mobileloc.vos.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory user cache, keyed by uid. getAllUser() gives null until setUserCache has loaded
 * the whole friend list; single users put in by updateUser before that are found by getUser only.
 */
public class MemCacheHolder {
	private static final Map<String, User> sUsers = new LinkedHashMap<String, User>();
	private static boolean sLoaded;

	public static synchronized User getUser(String uid) {
		return sUsers.get(uid);
	}

	public static synchronized void updateUser(User user) {
		sUsers.put(user.uid, user);
	}

	public static synchronized void removeUser(String uid) {
		sUsers.remove(uid);
	}

	public static synchronized Collection<User> getAllUser() {
		return sLoaded ? new ArrayList<User>(sUsers.values()) : null;
	}

	/** A null collection leaves the cache unloaded, so the next getAllUser() loads again. */
	public static synchronized void setUserCache(Collection<User> users) {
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
