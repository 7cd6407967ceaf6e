package com.dranenix.xmpp.exts;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Capability query for one user, with every value sent as a string. Empty strings are treated like
 * null, with the exceptions noted below.
 */
public class CgUserIQ extends IQ {
    public String jid;
    public String code;
    public String price;

    public String expireUnit;

    public String remoteAudio;

    public String alarm;

    public String nav;

    public String fenceNum;

    public String traceNum;

    public String noAd;

    public String hideIcon;

    public String sport;

    public String ttl;

    public String avatarUri;

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns=\"dranenix.xmpp\">");
        // With no jid the user element carries no jid attribute.
        if (jid!= null && jid.length() > 0){
            sb.append("<user jid='" + StringUtils.escapeForXML(jid) + "'>");
        } else{

            sb.append("<user>");
        }
        if(code!= null && code.length() > 0) {
            sb.append("<lvl>");
            sb.append("<code>" + StringUtils.escapeForXML(code) + "</code>");
        }
        if(price!= null && price.length() > 0) {
            // The price unit is always written as RMB; only the amount comes from the field.
            sb.append("<price unit='RMB'>" + StringUtils.escapeForXML(price) + "</price>");
        }
        // expire is written only when both ttl and expireUnit are non-empty. The tz attribute is
        // fixed at +8.
        if(ttl != null && ttl.length() > 0 && expireUnit != null && expireUnit.length() > 0) {
            sb.append("<expire tz='+8' ttl='" + StringUtils.escapeForXML(ttl) + "'>" + StringUtils.escapeForXML(expireUnit) + "</expire>");
        }
        // This test is null-only. So if any capability field is set, even to "", a cap element is
        // written, possibly with no children.
        if(remoteAudio != null || alarm != null || nav != null
                || fenceNum != null || traceNum != null || noAd != null || hideIcon != null || sport != null) {
            sb.append("<cap>");
            if (remoteAudio != null && remoteAudio.length() > 0) {
                sb.append("<remoteAudio>" + StringUtils.escapeForXML(remoteAudio) + "</remoteAudio>");
            }
            if (alarm != null && alarm.length() > 0) {
                sb.append("<alarm>" + StringUtils.escapeForXML(alarm) + "</alarm>");
            }
            if (nav != null && nav.length() > 0) {
                sb.append("<nav>" + StringUtils.escapeForXML(nav) + "</nav>");
            }
            if (fenceNum != null && fenceNum.length() > 0) {
                sb.append("<fenceNum>" + StringUtils.escapeForXML(fenceNum) + "</fenceNum>");
            }
            if (traceNum != null && traceNum.length() > 0) {
                sb.append("<traceNum>" + StringUtils.escapeForXML(traceNum) + "</traceNum>");
            }
            if (noAd != null && noAd.length() > 0) {
                sb.append("<noAd>" + StringUtils.escapeForXML(noAd) + "</noAd>");
            }
            if (hideIcon != null && hideIcon.length() > 0) {
                sb.append("<hideIcon>" + StringUtils.escapeForXML(hideIcon) + "</hideIcon>");
            }
            if (sport != null && sport.length() > 0) {
                sb.append("<sport>" + StringUtils.escapeForXML(sport) + "</sport>");
            }
            sb.append("</cap>");
        }
        if(code!= null && code.length() > 0) {
            sb.append("</lvl>");
        }
        // Unlike the other fields, an empty avatarUri is still written, as an empty element.
        if(avatarUri != null){
            sb.append("<avatarUri>" + StringUtils.escapeForXML(avatarUri) + "</avatarUri>");
        }
        sb.append("</user>");
        sb.append("</query>");
        return sb.toString();
    }
}
