package com.dranenix.xmpp.entities;

/**
 * Friendship mirrors the roster item types; XmppUtil.rosterType2relationship maps them one to one.
 */
public class XmppEnums {
    public enum Friendship {
        NONE(),
        FROM(),
        TO(),
        BOTH()
    }

    public enum VPresence {
        ONLINE, OFFLINE, FREE, BUSY, AWAY, OTHER
    }

    public enum ChatType {
        TXT(), HTML(), AUDIO(), VIDEO(), IMAGE(), LOCATION();
    }
}
