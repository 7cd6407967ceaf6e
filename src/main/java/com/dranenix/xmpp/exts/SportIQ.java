package com.dranenix.xmpp.exts;

import org.jivesoftware.smack.packet.IQ;

public class SportIQ extends IQ {
    public Integer calory;
    public Integer step;
    public Integer distance;

    public SportIQ() {
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns='dranenix.xmpp'>");
        sb.append("<sport>");
        // A null count and a zero count are both left out. If all three are, an empty sport
        // element is still sent.
        if (calory != null && calory != 0) {
            sb.append("<calory>" + calory + "</calory>");
        }
        if (step != null && step != 0) {
            sb.append("<step>" + step + "</step>");
        }
        if (distance != null && distance != 0) {
            sb.append("<distance>" + distance + "</distance>");
        }
        sb.append("</sport></query>");
        return sb.toString();
    }

}
