// Stand-in for asmack's AndroidConnectionConfiguration (not in Smack 3.2.1): a ConnectionConfiguration for an explicit host, port and XMPP domain.
package org.jivesoftware.smack;

/**
 * The app always names the host and port, so no DNS SRV lookup is needed. Smack 3.2.1 leaves every
 * certificate check off by default, so the stand-in server's self-signed certificate passes as on asmack.
 */
public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    public AndroidConnectionConfiguration(String host, int port, String serviceName) {
        super(host, port, serviceName);
    }
}
