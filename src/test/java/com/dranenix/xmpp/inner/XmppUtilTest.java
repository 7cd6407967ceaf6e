/*
 * Checks how XmppUtil.fromXmppPresence turns a Smack presence, by its type and mode, into the
 * app's VPresence value.
 */
package com.dranenix.xmpp.inner;

import static org.junit.Assert.assertEquals;

import com.dranenix.xmpp.entities.XmppEnums.VPresence;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.junit.Test;

public class XmppUtilTest {

    /**
     * Builds a presence of the given type, hands the mode to setMode as is, null included, and
     * converts it.
     */
    private static VPresence from(Presence.Type type, Mode mode) {
        Presence p = new Presence(type);
        p.setMode(mode);
        return XmppUtil.fromXmppPresence(p);
    }

    @Test
    public void presenceShowsAsTheFriendsState() {
        assertEquals(VPresence.ONLINE, from(Presence.Type.available, null));
        assertEquals(VPresence.ONLINE, from(Presence.Type.available, Mode.available));
        assertEquals(VPresence.FREE, from(Presence.Type.available, Mode.chat));
        assertEquals(VPresence.BUSY, from(Presence.Type.available, Mode.dnd));
        assertEquals(VPresence.AWAY, from(Presence.Type.available, Mode.xa));
        assertEquals(VPresence.OFFLINE, from(Presence.Type.available, Mode.away));
        // An unavailable presence gives OFFLINE, and a subscribe request, which is neither
        // available nor unavailable, gives OTHER.
        assertEquals(VPresence.OFFLINE, from(Presence.Type.unavailable, null));
        assertEquals(VPresence.OTHER, from(Presence.Type.subscribe, null));
    }
}
