package com.dranenix.xmpp.inner.prvds;

import com.dranenix.xmpp.exts.UserExt;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the &lt;user/&gt; payload of a PEP event. PEPProvider hands the parser over at &lt;items&gt;;
 * an item without a user element gives an empty UserExt.
 */
public class UserExtProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        UserExt ext = new UserExt();
        int depth = parser.getDepth();
        // find <user> inside <items><item>, or stand on it already
        while (!(parser.getEventType() == XmlPullParser.START_TAG && UserExt.ELEMENT.equals(parser.getName()))) {
            if (parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return ext;
            }
        }
        int userDepth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String key = parser.getName();
                ext.put(key, parser.nextText());
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == userDepth) {
                return ext;
            }
        }
    }
}
