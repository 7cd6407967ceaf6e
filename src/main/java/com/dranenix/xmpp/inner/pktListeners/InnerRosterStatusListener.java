/*
 * Tracks contact presence and subscription traffic. As a RosterListener it forwards roster updates
 * and non-error presence changes, converted to VPresence, to OnUserStatusListener callbacks. As a
 * packet listener it reads the sender's roster entry for each presence. For subscribe, subscribed,
 * unsubscribe and unsubscribed presences, it combines that entry's ItemType with the subscription
 * mode to raise friend request, accepted, rejected or removed events. In some cases it also calls
 * XmppManager first to confirm the friendship or remove the entry.
 */
package com.dranenix.xmpp.inner.pktListeners;

import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.entities.XmppEnums.VPresence;
import com.dranenix.xmpp.inner.XmppListenerHolder;
import com.dranenix.xmpp.inner.XmppListenerHolder.IXmppListenerExecutor;
import com.dranenix.xmpp.inner.XmppUtil;
import com.dranenix.xmpp.listeners.OnUserStatusListener;

import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.Roster.SubscriptionMode;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;

/**
 * 处理用户状态变更;删除/更新好友
 *
 */
public class InnerRosterStatusListener implements RosterListener, IBasePktListener{
	private static final String TAG = "test";
	private static final String NAMESPACE = "dranenix.xmpp";
	private static InnerRosterStatusListener sInstance;
	
	public static InnerRosterStatusListener getInstance() {
		if (sInstance == null) {
			sInstance = new InnerRosterStatusListener();
		}
		return sInstance;
	}
	
	private InnerRosterStatusListener() {}

	@Override
	public void entriesAdded(final Collection<String> addresses) {
		
	}

	@Override
	public void entriesUpdated(final Collection<String> addresses) {
		XmppListenerHolder.callListeners(OnUserStatusListener.class, new IXmppListenerExecutor<OnUserStatusListener>() {
			@Override
			public void execute(OnUserStatusListener listener) {
				listener.onEntriesUpdated(addresses);
			}
		});
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		
	}

	@Override
	public void presenceChanged(Presence presence) {
		// Error presences are only logged and never reach listeners.
		if(Type.error.equals(presence.getType())){//存在有异常
			VLog.e(TAG, "error presence:"+presence.toXML());	
		}else{
			final String jid = presence.getFrom();
			final VPresence vPresence = XmppUtil.fromXmppPresence(presence);
			XmppListenerHolder.callListeners(OnUserStatusListener.class, new IXmppListenerExecutor<OnUserStatusListener>() {
				@Override
				public void execute(OnUserStatusListener listener) {
					listener.onPresenceChanged(jid, vPresence);
				}
			});
		};
		
	}
	
	@Override
	public PacketFilter getPacketFilter() {
		// Matches Presence packets, so when registered with this filter processPacket receives
		// only presences.
		return new PacketTypeFilter(Presence.class);
	}
	
	@Override
	public void processPacket(Packet packet) {
		if(packet instanceof org.jivesoftware.smack.packet.Presence){
			final String fromJid = packet.getFrom();
			Presence presence = (Presence)packet;
			// Needs a live connection from XmppManager; getEntry returns null when the sender's
			// address has no roster entry.
			Roster roster = XmppManager.get().conn().getRoster();
			RosterEntry fromEntry = roster.getEntry(presence.getFrom());
			// Subscribe requests are handled only when the mode is not reject_all; under
			// reject_all a subscribe matches none of the branches below and nothing happens.
			if(presence.getType() == org.jivesoftware.smack.packet.Presence.Type.subscribe
					&& XmppManager.get().getSubscriptionMode()!=SubscriptionMode.reject_all){
				//如果已经在对方的列表中，直接返回同意，意味着双向都有了
				if(fromEntry==null || fromEntry.getType()==ItemType.none){//有可能是好友申请请求;如果已经是单向的，则不作处理
					VLog.i("tmpTest", "收到对方加好友请求");
					if(XmppManager.get().getSubscriptionMode()!=SubscriptionMode.reject_all){
						XmppListenerHolder.callListeners(OnUserStatusListener.class, new IXmppListenerExecutor<OnUserStatusListener>() {
							@Override
							public void execute(OnUserStatusListener listener) {
								listener.onFriendRequest(fromJid);
							}
						});
					}
				}else if(fromEntry.getType()==ItemType.to){//可能是对方同意状态
					VLog.i("tmpTest", "对方同意了");
					XmppManager.get().beFriendForSure(fromJid);
					XmppListenerHolder.callListeners(OnUserStatusListener.class, new IXmppListenerExecutor<OnUserStatusListener>() {
						@Override
						public void execute(OnUserStatusListener listener) {
							listener.onFriendAccepted(fromJid);
						}
					});
				}
			}else if(presence.getType() == org.jivesoftware.smack.packet.Presence.Type.subscribed){//对方接受了自己的申请
				// Accepted is raised only once the roster already shows both; a subscribed that
				// arrives while the entry is still to or none produces no event.
				if(fromEntry != null && fromEntry.getType()==ItemType.both){//然后就成了正式好友
					VLog.i("tmpTest", "双方成为了正式好友！");
					XmppListenerHolder.callListeners(OnUserStatusListener.class, new IXmppListenerExecutor<OnUserStatusListener>() {
						@Override
						public void execute(OnUserStatusListener listener) {
							listener.onFriendAccepted(fromJid);
						}
					});
				}
			}else if(presence.getType() == org.jivesoftware.smack.packet.Presence.Type.unsubscribe){//对方拒绝了自己的申请或者删除了自己
				// An unsubscribe from a sender with no roster entry is ignored.
				if(fromEntry == null){
					return;
				}
				if(fromEntry.getType()==ItemType.none){//对方拒绝了自己的好友申请
					VLog.i("tmpTest", "对方拒绝了我的好友请求");
					XmppManager.get().removeEntry(fromJid);
					XmppListenerHolder.callListeners(OnUserStatusListener.class, new IXmppListenerExecutor<OnUserStatusListener>() {
						@Override
						public void execute(OnUserStatusListener listener) {
							listener.onFriendRejected(fromJid);
						}
					});
				}else if(fromEntry.getType()==ItemType.to){
					VLog.i("tmpTest", "对方删除了我");
				}
			}else if(presence.getType() == org.jivesoftware.smack.packet.Presence.Type.unsubscribed){
				// The entry is removed whatever its type, but fromEntry still holds the object
				// looked up earlier, so the check below sees the type from before removal.
				XmppManager.get().removeEntry(fromJid);
				if(fromEntry != null && fromEntry.getType()==ItemType.none){//双方都删除了
					VLog.i("tmpTest", "双方正式解除了好友关系！");
					// Under reject_all the ended relation is reported as a rejection, otherwise as
					// a removal.
					if(XmppManager.get().getSubscriptionMode() == SubscriptionMode.reject_all){
						XmppListenerHolder.callListeners(OnUserStatusListener.class, new IXmppListenerExecutor<OnUserStatusListener>() {
							@Override
							public void execute(OnUserStatusListener listener) {
								listener.onFriendRejected(fromJid);
							}
						});
					}else{
						XmppListenerHolder.callListeners(OnUserStatusListener.class, new IXmppListenerExecutor<OnUserStatusListener>() {
							@Override
							public void execute(OnUserStatusListener listener) {
								listener.onFriendRemoved(fromJid);
							}
						});
					}
				}
			}
		}
	}
}
