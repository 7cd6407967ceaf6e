package com.dranenix.mobileloc;

/**
 * Fixed names shared by the app's parts.
 */
public class Const {
	/** JID of the XMPP publish-subscribe service. */
	public static final String PUBSUB_SERVICE = "pubsub." + Config.XMPP_DOMAIN;
}
