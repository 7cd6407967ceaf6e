package com.dranenix.xmpp.listeners;

/**
 * Common type of every listener that XmppManager.addXmppListener takes. One object may implement
 * several of the sub-interfaces; each event reaches the objects that implement its interface.
 */
public interface IBaseXmppListener {
}
