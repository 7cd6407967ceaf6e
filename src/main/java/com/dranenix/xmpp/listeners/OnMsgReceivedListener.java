package com.dranenix.xmpp.listeners;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

/**
 * A chat message with a body or a multimedia payload arrived.
 */
public interface OnMsgReceivedListener extends IBaseXmppListener {
	void onMsgReceived(Chat chat, Message msg);
}
