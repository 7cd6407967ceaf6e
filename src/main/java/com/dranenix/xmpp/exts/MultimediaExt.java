package com.dranenix.xmpp.exts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Media in a chat message: type (a ChatType name), data (the file in Base64, or the location JSON)
 * and during (seconds of audio).
 */
public class MultimediaExt implements PacketExtension {
    public static final String NAMESPACE = "http://www.dranenix.com/multimedia";
    public static final String ELEMENT = "multimedia";

    public String type;
    public String data;
    public Integer during;

    public MultimediaExt() {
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
        if (type != null) {
            sb.append("<type>").append(StringUtils.escapeForXML(type)).append("</type>");
        }
        if (data != null) {
            sb.append("<data>").append(StringUtils.escapeForXML(data)).append("</data>");
        }
        if (during != null) {
            sb.append("<during>").append(during).append("</during>");
        }
        sb.append("</" + ELEMENT + ">");
        return sb.toString();
    }
}
