package com.dranenix.xmpp.listeners;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A friend published a PEP item (user info or location).
 */
public interface OnPepMsgReceivedListener extends IBaseXmppListener {
	void onPepMsgReceived(String fromJid, PacketExtension payload);
}
