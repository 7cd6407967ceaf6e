/*
 * Parses a PEP event with the parent provider and wraps the payload in a VidPepItem inside a
 * VidPepEvent, the shape VidPepManager's filter expects.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.provider.PEPProvider;
import org.xmlpull.v1.XmlPullParser;

public class VidPepProvider extends PEPProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        PacketExtension payload = super.parseExtension(parser);
        // The item id is newly random.
        return new VidPepEvent(new VidPepItem(payload));
    }
}
