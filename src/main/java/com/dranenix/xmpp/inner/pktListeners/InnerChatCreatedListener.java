/*
 * Hooks into chat creation. Each new chat gets one shared message listener. That listener forwards
 * messages that have a body or a multimedia extension to OnMsgReceivedListener callbacks, and it
 * skips chats with the pubsub service. Chats opened by the remote side are also announced to
 * OnRemoteChatCreatedListener callbacks. Both notifications go through
 * XmppListenerHolder.callListeners.
 */
package com.dranenix.xmpp.inner.pktListeners;

import com.dranenix.xmpp.inner.XmppConfig;
import com.dranenix.xmpp.inner.XmppListenerHolder;
import com.dranenix.xmpp.inner.XmppListenerHolder.IXmppListenerExecutor;
import com.dranenix.xmpp.listeners.OnMsgReceivedListener;
import com.dranenix.xmpp.listeners.OnRemoteChatCreatedListener;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

public class InnerChatCreatedListener implements ChatManagerListener {
	
	private static InnerChatCreatedListener sInstance;
	/**
	 * Static and shared, so the same instance is added to every chat in chatCreated; it keeps no
	 * per-chat state and works only from the chat and message it is given.
	 */
	private static MessageListener messageListener = new MessageListener() {
		
		@Override
		public void processMessage(final Chat chat, final Message message) {
			// The participant is compared with "pubsub." plus the configured service name, e.g.
			// service name example.org gives pubsub.example.org, and messages from that chat are
			// dropped.
			if(chat.getParticipant().equals("pubsub." + XmppConfig.get().getServiceName())){//广播消息
				return;
			}
			// A message passes with a body, or with a multimedia element in that namespace and no
			// body; a message with neither is ignored.
			if(message.getBody()!=null || message.getExtension("multimedia", "http://www.dranenix.com/multimedia")!=null){
				XmppListenerHolder.callListeners(OnMsgReceivedListener.class, new IXmppListenerExecutor<OnMsgReceivedListener>() {
					@Override
					public void execute(OnMsgReceivedListener listener) {
						listener.onMsgReceived(chat, message);
					}
				});
			}
		}
	};
	
	public static InnerChatCreatedListener getInstance() {
		if (sInstance == null) {
			sInstance = new InnerChatCreatedListener();
		}
		return sInstance;
	}
	
	private InnerChatCreatedListener(){}

	@Override
	public void chatCreated(final Chat chat, boolean createdLocally) {
		// Attached for locally and remotely created chats alike, and before any remote-chat
		// notification is sent.
		chat.addMessageListener(messageListener);
		// createdLocally false means the peer started this chat.
		if(!createdLocally){
            XmppListenerHolder.callListeners(OnRemoteChatCreatedListener.class, new IXmppListenerExecutor<OnRemoteChatCreatedListener>() {
                @Override
                public void execute(OnRemoteChatCreatedListener listener) {
                    listener.onRemoteChatCreated(chat);
                }
            });
		}
	}

}
