package com.dranenix.xmpp.inner.prvds;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Keeps the child element of an IQ in the dranenix.xmpp namespace (&lt;query/&gt;) as it came, so
 * OnIQExtReceivedListener gets it back from getChildElementXML().
 */
public class CgIQProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        final String xml = readElement(parser);
        return new IQ() {
            @Override
            public String getChildElementXML() {
                return xml;
            }
        };
    }

    /** The element the parser stands on, with everything inside it, as XML text. */
    static String readElement(XmlPullParser parser) throws Exception {
        StringBuilder sb = new StringBuilder();
        int depth = parser.getDepth();
        String parentNs = null;
        int event = parser.getEventType();
        while (true) {
            if (event == XmlPullParser.START_TAG) {
                sb.append('<').append(parser.getName());
                String ns = parser.getNamespace();
                if (ns != null && ns.length() > 0 && !ns.equals(parentNs)) {
                    sb.append(" xmlns=\"").append(StringUtils.escapeForXML(ns)).append('"');
                }
                parentNs = ns;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    sb.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('"');
                }
                sb.append('>');
            } else if (event == XmlPullParser.TEXT) {
                sb.append(StringUtils.escapeForXML(parser.getText()));
            } else if (event == XmlPullParser.END_TAG) {
                sb.append("</").append(parser.getName()).append('>');
                if (parser.getDepth() == depth) {
                    return sb.toString();
                }
            }
            event = parser.next();
        }
    }
}
