package org.jivesoftware.smackx.packet;

/**
 * A PEP event carrying one VidPepItem. PEPManager and Packet.getExtension look the event up as
 * "event" in http://jabber.org/protocol/pubsub#event, so that is its namespace.
 */
public class VidPepEvent extends PEPEvent {

    public VidPepEvent(VidPepItem item) {
        super(item);
    }

    public PEPItem getPepItem() {
        return item;
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/pubsub#event";
    }
}
