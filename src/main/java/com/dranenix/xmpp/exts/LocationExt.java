package com.dranenix.xmpp.exts;

import android.util.Log;

import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.xmpp.inner.XmppUtil;

import java.text.DecimalFormat;
import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Geolocation payload in the XEP-0080 namespace. Every value except time is sent as the caller's
 * string, so any number formatting must happen before assignment.
 */
public class LocationExt implements PacketExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/geoloc";
    public static final String ELEMENT = "geoloc";

    public String accuracy;
    public String alt;
    public String bearing;
    public String lang;
    public String lat;
    public String lon;
    public String speed;
    public Date time;
    public String country;
    public String countrycode;
    public String description;

    private static final DecimalFormat LONLAT_FORMAT = new DecimalFormat("#.######");
    private static final DecimalFormat ACCURACY_FORMAT = new DecimalFormat("#.#");

    public LocationExt() {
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
        sb.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'");
        // xml:lang goes on the geoloc element itself, so it applies to the text fields inside it.
        if (!CommUtil.isEmpty(lang)) {
            sb.append(" xml:lang='" + StringUtils.escapeForXML(lang) + "'");
        }
        sb.append(">");
        if (!CommUtil.isEmpty(alt)) {
            sb.append("<alt>").append(StringUtils.escapeForXML(alt)).append("</alt>");
        }
        if (!CommUtil.isEmpty(lon)) {
            sb.append("<lon>").append(StringUtils.escapeForXML(lon)).append("</lon>");
        }
        if (!CommUtil.isEmpty(lat)) {
            sb.append("<lat>").append(StringUtils.escapeForXML(lat)).append("</lat>");
        }
        if (!CommUtil.isEmpty(accuracy)) {
            sb.append("<accuracy>").append(StringUtils.escapeForXML(accuracy)).append("</accuracy>");
        }
        if (!CommUtil.isEmpty(bearing)) {
            sb.append("<bearing>").append(StringUtils.escapeForXML(bearing)).append("</bearing>");
        }
        if (!CommUtil.isEmpty(speed)) {
            sb.append("<speed>").append(StringUtils.escapeForXML(speed)).append("</speed>");
        }
        if (!CommUtil.isEmpty(time)) {
            // time is the only field not escaped. It is formatted through XmppUtil.toXmppDate,
            // which delegates to CommUtil.formatDate.
            sb.append("<time>").append(XmppUtil.toXmppDate(time)).append("</time>");
        }
        if (!CommUtil.isEmpty(country)) {
            sb.append("<country>").append(StringUtils.escapeForXML(country)).append("</country>");
        }
        if (!CommUtil.isEmpty(countrycode)) {
            sb.append("<countrycode>").append(StringUtils.escapeForXML(countrycode)).append("</countrycode>");
        }
        if (!CommUtil.isEmpty(description)) {
            sb.append("<description>").append(StringUtils.escapeForXML(description)).append("</description>");
        }
        sb.append("</" + ELEMENT + ">");
        // Every serialization is logged at debug level, including the coordinates.
        Log.d("LocationExtension", sb.toString());
        return sb.toString();
    }
}
