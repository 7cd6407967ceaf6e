package com.dranenix.xmpp.exts;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * User info published over PEP (node = namespace): each pair is one child element, e.g.
 * &lt;user xmlns='http://www.dranenix.com/user'&gt;&lt;nick&gt;Tom&lt;/nick&gt;&lt;/user&gt;.
 */
public class UserExt extends LinkedHashMap<String, String> implements PacketExtension {
    public static final String NAMESPACE = "http://www.dranenix.com/user";
    public static final String ELEMENT = "user";

    public UserExt() {
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        for (Map.Entry<String, String> entry : entrySet()) {
            if (entry.getValue() != null) {
                sb.append("<").append(entry.getKey()).append(">").append(StringUtils.escapeForXML(entry.getValue()))
                        .append("</").append(entry.getKey()).append(">");
            }
        }
        sb.append("</" + ELEMENT + ">");
        return sb.toString();
    }
}
