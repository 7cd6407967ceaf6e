/*
 * Single, lazily created listener that takes IQ packets, keeps only those whose child element XML
 * contains the custom namespace string, logs them, and hands the IQ to the OnIQExtReceivedListener
 * callbacks through XmppListenerHolder.callListeners.
 */
package com.dranenix.xmpp.inner.pktListeners;

import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.xmpp.inner.XmppListenerHolder;
import com.dranenix.xmpp.inner.XmppListenerHolder.IXmppListenerExecutor;
import com.dranenix.xmpp.listeners.OnIQExtReceivedListener;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * 自定义IQ Packet监听器
 *
 */
public class IQExtPacketListener implements PacketListener{
	private static final String NAMESPACE = "dranenix.xmpp";
	private static IQExtPacketListener sInstance;
	
	
	/**
	 * Builds the instance on the first call and returns that same object afterwards.
	 */
	public static IQExtPacketListener getInstance() {
		if (sInstance == null) {
			sInstance = new IQExtPacketListener();
		}
		return sInstance;
	}
	
	private IQExtPacketListener() {}
	
	@Override
	public void processPacket(final Packet packet) {
		// The packet must be an IQ; any other packet type throws ClassCastException here.
		final IQ iq = (IQ) packet;
		String childXml = iq.getChildElementXML();
        // Only IQs whose child XML contains "dranenix.xmpp" anywhere are forwarded. A null child
        // element or any other namespace is dropped silently.
        if (childXml != null &&  childXml.contains(NAMESPACE)) {
            VLog.i("tmpTest", "processPacket:" + packet.toXML());
            // The final iq is captured by this anonymous executor, which XmppListenerHolder uses
            // to call each OnIQExtReceivedListener it passes to execute.
            XmppListenerHolder.callListeners(OnIQExtReceivedListener.class, new IXmppListenerExecutor<OnIQExtReceivedListener>() {
                @Override
                public void execute(OnIQExtReceivedListener listener) {
                    listener.processIQExt(iq);
                }
            });
        }
	}

}
