package com.dranenix.xmpp.inner.prvds;

import com.dranenix.xmpp.exts.LocationExt;
import com.dranenix.xmpp.inner.XmppUtil;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses XEP-0080 &lt;geoloc/&gt;, either as a plain extension (parser at &lt;geoloc&gt;) or as a PEP
 * payload (parser at &lt;items&gt;).
 */
public class LocationExtProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        LocationExt ext = new LocationExt();
        int depth = parser.getDepth();
        while (!(parser.getEventType() == XmlPullParser.START_TAG && LocationExt.ELEMENT.equals(parser.getName()))) {
            if (parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return ext;
            }
        }
        ext.lang = parser.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
        int geoDepth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String text = parser.nextText();
                if ("alt".equals(name)) ext.alt = text;
                else if ("lon".equals(name)) ext.lon = text;
                else if ("lat".equals(name)) ext.lat = text;
                else if ("accuracy".equals(name)) ext.accuracy = text;
                else if ("bearing".equals(name)) ext.bearing = text;
                else if ("speed".equals(name)) ext.speed = text;
                else if ("time".equals(name)) ext.time = XmppUtil.parseXmppDate(text);
                else if ("country".equals(name)) ext.country = text;
                else if ("countrycode".equals(name)) ext.countrycode = text;
                else if ("description".equals(name)) ext.description = text;
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == geoDepth) {
                return ext;
            }
        }
    }
}
