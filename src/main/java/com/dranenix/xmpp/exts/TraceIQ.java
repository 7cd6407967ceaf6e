package com.dranenix.xmpp.exts;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Only jid and idList reach the XML; itemJidList and dataList are never serialized.
 */
public class TraceIQ extends IQ {
    public List<String> itemJidList = new ArrayList();
    public String jid;
    public List<String> dataList = new ArrayList();
    public List<Integer> idList = new ArrayList();

    public TraceIQ() {
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns='dranenix.xmpp'>");
        // Without a jid the trace element carries no jid attribute.
        if (jid != null && jid.length() > 0) {
            sb.append("<trace jid='" + StringUtils.escapeForXML(jid) + "'>");
        } else {

            sb.append("<trace>");
        }
        if (idList.size() > 0) {
            // Each id becomes one empty item element, in list order. Duplicates are written as
            // many times as they occur.
            for (int id : idList) {
                sb.append("<item id='" + id + "'/>");
            }
        }
        sb.append("</trace></query>");
        return sb.toString();
    }

}
