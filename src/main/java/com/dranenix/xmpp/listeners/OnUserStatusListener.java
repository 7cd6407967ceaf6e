package com.dranenix.xmpp.listeners;

import com.dranenix.xmpp.entities.XmppEnums;

import java.util.Collection;

/**
 * Roster and presence changes of the friends.
 */
public interface OnUserStatusListener extends IBaseXmppListener {

	void onEntriesUpdated(Collection<String> jids);

	void onPresenceChanged(String jid, XmppEnums.VPresence presence);

	/** jid asks to become a friend. */
	void onFriendRequest(String jid);

	void onFriendAccepted(String jid);

	void onFriendRejected(String jid);

	void onFriendRemoved(String jid);

	/**
	 * Empty callbacks; subclasses override what they need.
	 */
	public static abstract class AbsOnUserStatusListener implements OnUserStatusListener {
		@Override
		public void onEntriesUpdated(Collection<String> jids) {
		}

		@Override
		public void onPresenceChanged(String jid, XmppEnums.VPresence presence) {
		}

		@Override
		public void onFriendRequest(String jid) {
		}

		@Override
		public void onFriendAccepted(String jid) {
		}

		@Override
		public void onFriendRejected(String jid) {
		}

		@Override
		public void onFriendRemoved(String jid) {
		}
	}
}
