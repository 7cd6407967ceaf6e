package com.dranenix.xmpp.inner.prvds;

import com.dranenix.xmpp.exts.MultimediaExt;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses &lt;multimedia xmlns='http://www.dranenix.com/multimedia'&gt; of a chat message.
 */
public class MultimediaExtProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        MultimediaExt ext = new MultimediaExt();
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String text = parser.nextText();
                if ("type".equals(name)) ext.type = text;
                else if ("data".equals(name)) ext.data = text;
                else if ("during".equals(name) && text.length() > 0) ext.during = Integer.valueOf(text.trim());
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return ext;
            }
        }
    }
}
