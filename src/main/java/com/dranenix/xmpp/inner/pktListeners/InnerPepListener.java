/*
 * Handles PEP events. The event is cast to VidPepEvent and its item's payload is taken. When that
 * payload is a UserExt, its entries are flattened into alternating key and value strings and
 * passed, with the sender, to updateUserInfo on the configured IXmppStrategy. After that, every
 * payload, UserExt or not, is forwarded with the sender to OnPepMsgReceivedListener callbacks.
 */
package com.dranenix.xmpp.inner.pktListeners;

import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.xmpp.IXmppStrategy;
import com.dranenix.xmpp.exts.UserExt;
import com.dranenix.xmpp.inner.XmppConfig;
import com.dranenix.xmpp.inner.XmppListenerHolder;
import com.dranenix.xmpp.inner.XmppListenerHolder.IXmppListenerExecutor;
import com.dranenix.xmpp.listeners.OnPepMsgReceivedListener;

import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.PEPListener;
import org.jivesoftware.smackx.packet.PEPEvent;
import org.jivesoftware.smackx.packet.VidPepEvent;
import org.jivesoftware.smackx.packet.VidPepItem;

public class InnerPepListener implements PEPListener {
	private static InnerPepListener sInstance;
	public static InnerPepListener getInstance(){
		if(sInstance==null){
			sInstance = new InnerPepListener();
		}
		return sInstance;
	}
	private InnerPepListener(){}
	
	
	@Override
	public void eventReceived(final String from, final PEPEvent event) {
		VLog.v("test", "pep from:"+from+"="+event.toXML());
		// Both casts assume the event and its item are the Vid types; any other subclass throws
		// ClassCastException.
		final VidPepEvent pepEvent = (VidPepEvent)event;
		final VidPepItem pepItem = (VidPepItem)pepEvent.getPepItem();
		final PacketExtension pktExt = pepItem.getPayload();
		if(pktExt instanceof UserExt){	//更新用户信息
			UserExt userExt = (UserExt)pktExt;
			// The length is twice the map size, e.g. 2 entries give kvs = [k1, v1, k2, v2]; an
			// empty UserExt gives an empty array that is still passed to the strategy.
			String[] kvs = new  String[userExt.size()*2];
			int i = 0;
			// i grows by 2 per entry, so keys sit at even indices and values at odd ones, in
			// entrySet iteration order.
			for(Map.Entry<String, String> entry : userExt.entrySet()){
				kvs[i] = entry.getKey();
				kvs[i+1] = entry.getValue();
				i+=2;
			}
			IXmppStrategy strategy = XmppConfig.get().getXmppStrategy();
			strategy.updateUserInfo(from, kvs);
		}
		// Runs after any user-info update, and also for payloads that are not UserExt, including a
		// null payload.
		XmppListenerHolder.callListeners(OnPepMsgReceivedListener.class, new IXmppListenerExecutor<OnPepMsgReceivedListener>() {
			@Override
			public void execute(OnPepMsgReceivedListener listener) {
				listener.onPepMsgReceived(from, pktExt);
			}
		});
	}

}
