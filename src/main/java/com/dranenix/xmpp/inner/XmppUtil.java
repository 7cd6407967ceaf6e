package com.dranenix.xmpp.inner;

import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.xmpp.IXmppStrategy;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.entities.XmppEnums.Friendship;
import com.dranenix.xmpp.entities.XmppEnums.VPresence;

import java.util.Date;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;

public class XmppUtil {
    public static final String toXmppDate(Date date) {
        return CommUtil.formatDate(date);
    }

    public static final Date parseXmppDate(String dateStr) {
        return CommUtil.parseDate(dateStr);
    }

    /**
     * An id without '@' gets the current config's service name appended, for example "42" becomes
     * "42@" plus that service name. A null id throws, as does a call made before any XmppConfig
     * exists.
     */
    public static final String buildJid(String id) {
        return (id.indexOf('@') < 0) ? id + "@" + XmppConfig.get().getServiceName() : id;
    }

    public static VPresence fromXmppPresence(Presence packet) {
        VPresence presence = VPresence.OTHER;
        Mode mode = packet.getMode();
        // The checks run in this order and the first match wins. Anything unmatched stays OTHER.
        if (Mode.available.equals(mode) || (mode == null && packet.getType() == Presence.Type.available)) {
            presence = VPresence.ONLINE;
        } else if (Mode.away.equals(mode) || packet.getType() == Presence.Type.unavailable) {
            presence = VPresence.OFFLINE;
        } else if (Mode.chat.equals(mode)) {
            presence = VPresence.FREE;
        } else if (Mode.dnd.equals(mode)) {
            presence = VPresence.BUSY;
        } else if (Mode.xa.equals(mode)) {
            presence = VPresence.AWAY;
        }
        return presence;
    }

    /**
     * pres must not be null, because the switch below throws on null. OTHER gives a plain
     * available presence with no mode and no status.
     */
    public static Presence toXmppPresence(VPresence pres) {
        Presence presence;
        if (VPresence.ONLINE == pres) {
            presence = new Presence(Presence.Type.available);
            presence.setStatus("在线");
        } else if (VPresence.OFFLINE == pres) {
            presence = new Presence(Presence.Type.unavailable);
            // Offline presences always carry this fixed packet id.
            presence.setPacketID("ID_NOT_AVAILABLE");
            presence.setStatus("离线");
        } else {
            presence = new Presence(Presence.Type.available);
            switch (pres) {
                case FREE:
                    presence.setMode(Mode.chat);
                    presence.setStatus("Q我吧");
                    break;
                case BUSY:
                    presence.setMode(Mode.dnd);
                    presence.setStatus("忙碌");
                    break;
                case AWAY:
                    presence.setMode(Mode.away);
                    presence.setStatus("...");
                    break;
            }
        }
        // The sender is set from the current connection's user, so this needs XmppManager to hold
        // a connection.
        presence.setFrom(XmppManager.get().conn().getUser());
        return presence;
    }

    public static Friendship rosterType2relationship(ItemType value) {
        Friendship rel;
        // A null value throws. Any type outside the four listed maps to NONE.
        switch (value) {
            case none:
                rel = Friendship.NONE;
                break;
            case to:
                rel = Friendship.TO;
                break;
            case from:
                rel = Friendship.FROM;
                break;
            case both:
                rel = Friendship.BOTH;
                break;
            default:
                rel = Friendship.NONE;
                break;
        }
        return rel;
    }

    public static XmppConfig createConnConf(boolean debug, String host, int port, String serviceName, String clientName, IXmppStrategy strategy) {
        XmppConfig connConf = new XmppConfig(debug, host, port, serviceName, clientName, strategy);
        connConf.setReconnectionAllowed(true);
        // This reads the config's own debugger flag, not the debug argument. With the debugger on,
        // TLS and SASL are both off. Otherwise TLS is required and SASL is enabled.
        if (connConf.isDebuggerEnabled()) {
            connConf.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        } else {
            connConf.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        }
        connConf.setSASLAuthenticationEnabled(!connConf.isDebuggerEnabled());
        connConf.setCompressionEnabled(false);
        connConf.setSendPresence(true);
        // This setting is static in Smack, so it affects every Roster created afterwards.
        // Subscription requests are then left to the application instead of being accepted
        // automatically.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        return connConf;
    }
}
