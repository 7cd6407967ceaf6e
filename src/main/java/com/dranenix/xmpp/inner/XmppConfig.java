package com.dranenix.xmpp.inner;

import com.dranenix.xmpp.IXmppStrategy;

import org.jivesoftware.smack.AndroidConnectionConfiguration;

public class XmppConfig extends AndroidConnectionConfiguration {
    private String mClientName;
    private IXmppStrategy mStrategy;

    public XmppConfig(boolean debug, String host, int port, String serviceName, String clientName, IXmppStrategy strategy) {
        super(host, port, serviceName);
        this.mClientName = clientName;
        // Each construction overwrites the shared instance, so get() returns the most recently
        // created config. It returns null before any config exists.
        sInstance = this;
        this.mStrategy = strategy;
    }

    private static XmppConfig sInstance;

    public static XmppConfig get() {
        return sInstance;
    }

    public String getClientName() {
        return mClientName;
    }

    public IXmppStrategy getXmppStrategy() {
        return mStrategy;
    }
}
