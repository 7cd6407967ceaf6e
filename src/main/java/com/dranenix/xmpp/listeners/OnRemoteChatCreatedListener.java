package com.dranenix.xmpp.listeners;

import org.jivesoftware.smack.Chat;

/**
 * Someone else opened a chat with this user.
 */
public interface OnRemoteChatCreatedListener extends IBaseXmppListener {
	void onRemoteChatCreated(Chat chat);
}
