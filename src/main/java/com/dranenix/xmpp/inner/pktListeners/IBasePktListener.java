/*
 * Smack packet listener that also supplies the filter choosing which packets it receives.
 */
package com.dranenix.xmpp.inner.pktListeners;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;

public interface IBasePktListener extends PacketListener{
	PacketFilter getPacketFilter();
}
