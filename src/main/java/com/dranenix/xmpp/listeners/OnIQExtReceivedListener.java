package com.dranenix.xmpp.listeners;

import org.jivesoftware.smack.packet.IQ;

/**
 * A result IQ in the dranenix.xmpp namespace arrived.
 */
public interface OnIQExtReceivedListener extends IBaseXmppListener {
	void processIQExt(IQ iq);
}
