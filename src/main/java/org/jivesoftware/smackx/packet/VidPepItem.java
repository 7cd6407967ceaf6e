/*
 * Wraps an already-built packet extension as a PEP item, so the payload's namespace becomes the
 * publish node and its XML becomes the item body.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class VidPepItem extends PEPItem {
	
	private PacketExtension mPayload;

	public VidPepItem(PacketExtension payload) {
		// Each item gets a fresh random 7-character id.
		super(StringUtils.randomString(7));
		this.mPayload = payload;
	}

	public String getId() {
		return id;
	}
	
	public PacketExtension getPayload(){
		return mPayload;
	}
	
    /**
     * Returns the payload namespace, used as the PEP node.
     * @return the node name.
     */
    @Override
    public String getNode() {
        return mPayload.getNamespace();
    }

    @Override
    public String getItemDetailsXML() {
        // A null payload makes this call, and getNode, throw NullPointerException.
        return mPayload.toXML();
    }
}
