// Stand-in for asmack's XEP-0199 PingManager (not in Smack 3.2.1): loading the class makes every new connection answer server pings.
package org.jivesoftware.smackx.ping;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * The app sends no pings of its own (its ping interval is off), it only answers the server's
 * &lt;ping xmlns='urn:xmpp:ping'/&gt; with an empty result.
 */
public class PingManager {
    static final String NAMESPACE = "urn:xmpp:ping";

    static class Ping extends IQ {
        @Override
        public String getChildElementXML() {
            return "<ping xmlns='" + NAMESPACE + "'/>";
        }
    }

    static {
        ProviderManager.getInstance().addIQProvider("ping", NAMESPACE, new IQProvider() {
            @Override
            public IQ parseIQ(XmlPullParser parser) {
                return new Ping();
            }
        });
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(final Connection connection) {
                connection.addPacketListener(new PacketListener() {
                    @Override
                    public void processPacket(Packet packet) {
                        IQ pong = IQ.createResultIQ((IQ) packet);
                        connection.sendPacket(pong);
                    }
                }, new PacketFilter() {
                    @Override
                    public boolean accept(Packet packet) {
                        return packet instanceof Ping && ((Ping) packet).getType() == IQ.Type.GET;
                    }
                });
            }
        });
    }
}
