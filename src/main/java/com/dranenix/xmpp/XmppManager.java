/*
 * Wraps a single Smack XMPPConnection behind IXmppManager as a process-wide singleton: init()
 * stores the connection config, and get() hands out the instance. The static block runs once per
 * process and changes global Smack state: reply timeout, debug flag, the set of
 * connection-creation listeners, and the extension and IQ parsers. login() opens a fresh
 * connection and attaches the roster, chat, IQ and PEP listeners plus mConnListener; logout()
 * detaches them and disconnects. Every roster, presence and send method works on mConn, so login()
 * (or register()) must run first. Connection events reach app code only through
 * XmppListenerHolder.
 */
package com.dranenix.xmpp;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.java.Base64Coder;
import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.acmn.utils.java.FileUtil;
import com.dranenix.acmn.utils.java.ReflectUtil;
import com.dranenix.xmpp.entities.XmppEnums;
import com.dranenix.xmpp.exts.MultimediaExt;
import com.dranenix.xmpp.inner.XmppConfig;
import com.dranenix.xmpp.inner.XmppListenerHolder;
import com.dranenix.xmpp.inner.XmppUtil;
import com.dranenix.xmpp.inner.pktListeners.IQExtPacketListener;
import com.dranenix.xmpp.inner.pktListeners.InnerChatCreatedListener;
import com.dranenix.xmpp.inner.pktListeners.InnerPepListener;
import com.dranenix.xmpp.inner.pktListeners.InnerRosterStatusListener;
import com.dranenix.xmpp.inner.prvds.CgCmdIQProvider;
import com.dranenix.xmpp.inner.prvds.CgIQProvider;
import com.dranenix.xmpp.inner.prvds.LocationExtProvider;
import com.dranenix.xmpp.inner.prvds.MultimediaExtProvider;
import com.dranenix.xmpp.inner.prvds.UserExtProvider;
import com.dranenix.xmpp.listeners.IBaseXmppListener;
import com.dranenix.xmpp.listeners.OnConnectionListener;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.VidReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PEPManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VidPepItem;
import org.jivesoftware.smackx.packet.VidPepManager;
import org.jivesoftware.smackx.packet.VidPepProvider;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.provider.PEPProvider;

@SuppressLint("NewApi")
public class XmppManager implements IXmppManager {

	private static final String TAG = "InnerXmppManagerImpl";

	/**
	 * Null until login() or register() assigns it, and reset to null by logout() only when the
	 * connection was still connected. Callers must not use roster or send methods before a login.
	 */
	private XMPPConnection mConn;
	/**
	 * Bound to mConn in login() after connect; pepMessage() and logout() check it for null because
	 * register() never creates it.
	 */
	private PEPManager mPepManager;
	
	private String resourceName;
	
	/**
	 * Built once in the constructor; each login() and register() opens a new XMPPConnection from
	 * this same configuration.
	 */
	private XmppConfig mConf;

	static {
		// xmpp调试模式
		Connection.DEBUG_ENABLED = VLib.DEBUG;
		// 获取应答数据的超时时间
		SmackConfiguration.setPacketReplyTimeout(10000);
		// 应用层心跳关闭: Smack 3.2.1 sends no application-level ping, so there is nothing to switch off

		SmackAndroid.init(VLib.app());
		// 移除smack自带的ReconnectionManager连接创建监听器
		Set<ConnectionCreationListener> reflectListeners = (Set<ConnectionCreationListener>) ReflectUtil.getField(Connection.class, "connectionEstablishedListeners");
		// Smack keeps connection-creation listeners in a static set on Connection, so removing one
		// here affects every connection created later. The name test uses startsWith so it also
		// matches anonymous inner classes of ReconnectionManager; if several match, the last one
		// seen is the one removed.
		ConnectionCreationListener creationListener = null;
		for (ConnectionCreationListener listener : reflectListeners) {
			if (listener.getClass().getName().startsWith(ReconnectionManager.class.getName())) {
				creationListener = listener;
			}
		}
		reflectListeners.remove(creationListener);

		// The provider registrations below are process-wide, so they apply to every connection
		// this class creates.
		ProviderManager pm = ProviderManager.getInstance();

		// Incoming pubsub event elements are parsed by VidPepProvider, which hands items in the
		// geoloc and user namespaces to the matching sub-parser.
		PEPProvider pepProvider = new VidPepProvider();
		pepProvider.registerPEPParserExtension("http://jabber.org/protocol/geoloc", new LocationExtProvider());
		pepProvider.registerPEPParserExtension("http://www.dranenix.com/user", new UserExtProvider());
		pm.addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event", pepProvider);
		// These two parsers handle the same payloads when they arrive directly as message
		// extensions rather than inside a PEP event; the multimedia element carries what the send
		// methods below attach.
		pm.addExtensionProvider("geoloc", "http://jabber.org/protocol/geoloc", new LocationExtProvider());
		pm.addExtensionProvider("multimedia", "http://www.dranenix.com/multimedia", new MultimediaExtProvider());

		// Custom IQ children named query and cmd in the custom namespace get their own parsers, so
		// IQExtPacketListener receives typed IQs.
		pm.addIQProvider("query", "dranenix.xmpp", new CgIQProvider());
		pm.addIQProvider("cmd", "dranenix.xmpp", new CgCmdIQProvider());

		// 加载自定义重连逻辑
		try {
			// Loading these classes runs their static initialisers before any connection exists. A
			// failure is only printed, so the manager still starts without them.
			Class.forName(VidReconnectionManager.class.getName());
			Class.forName(PingManager.class.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Private, so init() is the only way to build an instance.
	 */
	private XmppManager(boolean debug, String host, int port, String domain, String clientName, IXmppStrategy strategy) {
		mConf = XmppUtil.createConnConf(debug, host, port, domain, clientName, strategy);
	}

	/**
	 * Stays null until init() runs, so get() returns null before then.
	 */
	private static XmppManager sInstance;

	public static XmppManager get() {
		return sInstance;
	}

	/**
	 * Each call replaces the singleton; it does not touch any connection held by the previous
	 * instance.
	 */
	public static void init(boolean debug, String host, int port, String domain, String clientName, IXmppStrategy strategy) {
		sInstance = new XmppManager(debug, host, port, domain, clientName, strategy);
	};

	@Override
	public XMPPConnection conn() {
		return mConn;
	}

	@Override
	public boolean isAuthenticated() {
		// The checks run cheapest first and stop at the first false, so a null connection never
		// reaches isConnected().
		return mConn != null && mConn.isConnected() && mConn.isAuthenticated() && mConn.getUser() != null;
	}

	@Override
	public void login(String uid, String pwd) throws IOException {
		// A previous connection is logged out and closed before the new one replaces it.
		if (mConn != null) {
			logout();
		}
		try {
			// A new connection object is built on every login. mConnListener is attached only
			// after connect() succeeds, so it sees just this connection's later events.
			mConn = new XMPPConnection(mConf);
			mConn.connect();
			mConn.addConnectionListener(mConnListener);
			mPepManager = new VidPepManager(mConn);

			// 开启用IM用户登陆
			mConn.login(uid, pwd, XmppConfig.get().getClientName());

			// 监听好友好友状态变化
			InnerRosterStatusListener rosterStatusListener = InnerRosterStatusListener.getInstance();
			// reload() asks the server for the roster again, and the roster listener is attached
			// right after, so its presence and update callbacks follow the fresh list.
			Roster roster = mConn.getRoster();
			roster.reload();
			roster.addRosterListener(rosterStatusListener);
			// the packet collector
			mConn.addPacketListener(rosterStatusListener, rosterStatusListener.getPacketFilter());

			// 创建聊天监听事件
			mConn.getChatManager().addChatListener(InnerChatCreatedListener.getInstance());

			// 监听iq扩展
			mConn.addPacketListener(IQExtPacketListener.getInstance(), new IQTypeFilter(IQ.Type.RESULT));

			// PEP listening starts last, after the login has succeeded.
			mPepManager.addPEPListener(InnerPepListener.getInstance());

		}  catch (XMPPException e) {
			// A failed connect or login leaves no connection open.
			logout();
			// connect 抛出的异常
			ConnectException ce = CommUtil.getCause(e, ConnectException.class);
			// A ConnectException anywhere in the cause chain means the server was unreachable and
			// becomes an IOException. Any other XMPPException, such as rejected credentials, is
			// rethrown unchecked.
			if (ce != null) {
				throw new IOException(ce);
			}
			throw new RuntimeException(e);
		} catch (IllegalStateException e) {
			// Smack throws IllegalStateException when an operation needs a live connection that is
			// gone.
			logout();
			// not connected
			throw new IOException(e);
		}
	}

	/**
	 * Opens a connection only to create the account: it does not log in or attach listeners. The
	 * connection stays in mConn, and mPepManager keeps whatever value it had. Errors are mapped
	 * exactly as in login(), but without calling logout().
	 */
	@Override
	public void register(String uid, String pwd , Map<String, String> attributes) throws IOException {
		try {
			mConn = new XMPPConnection(mConf);
			mConn.connect();

			AccountManager accountManager = mConn.getAccountManager();
			accountManager.createAccount(uid, pwd, attributes);
		} catch (XMPPException e) {
			// connect 抛出的异常
			ConnectException ce = CommUtil.getCause(e, ConnectException.class);
			if (ce != null) {
				throw new IOException(ce);
			}
			throw new RuntimeException(e);
		} catch (IllegalStateException e) {
			// not connected
			throw new IOException(e);
		}
	}

	/**
	 * Despite its name, it only removes the roster entry whose jid XmppUtil.buildJid derives from
	 * name; the server account is untouched, and a missing entry is just logged.
	 */
	@Override
	public void deleteAccount(String name) throws XMPPException {
		Roster roster = mConn.getRoster();
		String jid = XmppUtil.buildJid(name);
		RosterEntry entry = roster.getEntry(jid);
		if (entry != null) {
			roster.removeEntry(entry);
		} else {
			Log.e(TAG, "account is not exist");
		}
	}

	@Override
	public void logout() {
		// 取消关闭应用、网络切换、连接认证等情况下的重连
		VidReconnectionManager.closeXmppManually();

		// The connection listener comes off before disconnect(), so mConnListener receives no
		// close callback for a logout.
		mConn.removeConnectionListener(mConnListener);
		// 移除好友列表监听器
		InnerRosterStatusListener rosterStatusListener = InnerRosterStatusListener.getInstance();
		mConn.getRoster().removeRosterListener(rosterStatusListener);
		mConn.removePacketListener(rosterStatusListener);

		// 移除聊天创建监听器
		mConn.getChatManager().removeChatListener(InnerChatCreatedListener.getInstance());
		
		// There is no PEP manager before the first login, e.g. after register alone.
		if (mPepManager != null) {
			mPepManager.removePEPListener(InnerPepListener.getInstance());
		}
		// Only a connected mConn is cleared. A dropped connection keeps its reference, and the
		// next login() runs logout() on it again.
		if (mConn.isConnected()) {
			mConn.disconnect();
			mConn = null;
		}
	}

	/**
	 * A server refusal goes to the strategy's onError instead of being thrown; only a lost
	 * connection surfaces as IOException.
	 */
	@Override
	public void changePwd(String newPwd) throws IOException {
		try {
			AccountManager accountManager = mConn.getAccountManager();
			accountManager.changePassword(newPwd);
		} catch (XMPPException e) {
			XmppConfig.get().getXmppStrategy().onError(e);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void changeNickname(String jid, String nickname) throws IOException{
		try {
			// The jid must already be in the roster. setName sends the rename to the server, and
			// the strategy then records it locally under the key "nick".
			RosterEntry entry = mConn.getRoster().getEntry(jid);
			entry.setName(nickname);
			XmppConfig.get().getXmppStrategy().updateUserInfo(jid, "nick", nickname);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void changePresence(XmppEnums.VPresence vpresence) throws IOException {
		try {
			Presence presence = XmppUtil.toXmppPresence(vpresence);
			mConn.sendPacket(presence);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
	}

	/**
	 * 获取所有好友的jid
	 */
	@Override
	public List<String> getAllRosterUsers() {

		// Collects every roster entry whatever its subscription state, in the order the roster
		// returns them.
		List<String> allUsers = new ArrayList<String>();
		Roster roster = mConn.getRoster();
		Collection<RosterEntry> entries = roster.getEntries();
		Iterator<RosterEntry> it = entries.iterator();
		while (it.hasNext()) {
			RosterEntry entry = it.next();
			String jid = entry.getUser();
			allUsers.add(jid);
		}
		return allUsers;
	}

	@Override
	public LinkedHashMap<String, List<String>> getGroupMembers() throws IOException {
		// The result holds the unfiled list under the null key, inserted first, followed by one
		// list per group name. Only contacts with a mutual ("both") subscription are kept. Online
		// contacts are inserted at index 0, so they end up in reverse of iteration order: A
		// online, B offline, C online gives [C, A, B].
		LinkedHashMap<String, List<String>> groupMemMap = new LinkedHashMap<String, List<String>>();
		if (mConn == null) {
			throw new IOException("xmpp connection is null!");
		}

		try {
			Roster roster = mConn.getRoster();
			
			//获取未分组好友
			List<String> noGroupList = new ArrayList<String>();
			Collection<RosterEntry> rosterEntries = mConn.getRoster().getUnfiledEntries();
	        
	        for(RosterEntry entry : rosterEntries){
	        	VLog.d("test", "获取未分组好友列表："+entry.getUser() +" group:"+entry.getGroups()+" type:"+entry.getType()+ " status:"+entry.getStatus());
	        	// The type is read from the entry the roster returns for this user now, not from
	        	// the entry object in the unfiled collection.
	        	if (roster.getEntry(entry.getUser()).getType() == RosterPacket.ItemType.both) {// Smack 3.2.1 keeps an outdated object of an unfiled entry
	        		
	        		String jid = entry.getUser();
	        		Presence presence = roster.getPresence(jid);
	        		// type is not available if user offline or no presence info
	        		
	        		if (presence.getType() == Presence.Type.available) {
	        			// jidList里面在线用户放在前面
	        			noGroupList.add(0, jid);
	        		} else {
	        			noGroupList.add(jid);
	        		}
				}
	            
	        }
	        
			// LinkedHashMap accepts a null key, and putting it first makes callers iterate the
			// unfiled list before any group.
			groupMemMap.put(null, noGroupList);
			
			Collection<RosterGroup> groups = roster.getGroups();

			for (RosterGroup group : groups) {
				List<String> jidList = new ArrayList<String>();
				Collection<RosterEntry> entries = group.getEntries();
				for (RosterEntry entry : entries) {
					// Group members are filtered by their own entry's type, with the same
					// online-first ordering as above.
					if (entry.getType() == RosterPacket.ItemType.both) {
						
						String jid = entry.getUser();
						Presence presence = roster.getPresence(jid);
						// type is not available if user offline or no presence
						// info
						if (presence.getType() == Presence.Type.available) {
							// jidList里面在线用户放在前面
							jidList.add(0, jid);
						} else {
							jidList.add(jid);
						}
					}
				}

				groupMemMap.put(group.getName(), jidList);
			}
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}

		return groupMemMap;
	}

	@Override
	public List<String> getGroups() {
		Roster roster = mConn.getRoster();

		Collection<RosterGroup> groups = roster.getGroups();
		List<String> groupNameList = new ArrayList<String>(groups.size());
		for (RosterGroup rg : groups) {
			String groupName = rg.getName();
			// Hides one fixed group name and any name containing '?'. The rename, move and add
			// methods strip '?' from the names they send.
			if (!groupName.equals("我的好友") && !groupName.contains("?")) {
				groupNameList.add(rg.getName());

			}
		}

		return groupNameList;
	}

	@Override
	public void moveToGroup(String jid, String newGroup) throws IOException {
		if (newGroup != null) {
			// '?' is stripped to match getGroups(), so "a?b" is stored as "ab". A null newGroup
			// means the contact ends up in no group.
			newGroup = newGroup.replace("?", "");
		}

		Roster roster = mConn.getRoster();
		// The jid must be in the roster; the contact is first removed from each of its groups, and
		// a failed removal is only logged.
		RosterEntry entry = roster.getEntry(jid);

		Collection<RosterGroup> groups = entry.getGroups();
		if (groups != null && groups.size() > 0) {
			for (RosterGroup group : groups) {
				try {
					group.removeEntry(entry);
				} catch (XMPPException e) {
					VLog.e("test", e);
				}
			}
			// Smack builds the added item from the groups it knows the entry in: wait for the removals' pushes.
			for (int i = 0; i < 50 && entry.getGroups().size() > 0; i++) {
				try { Thread.sleep(100); } catch (InterruptedException e) { break; }
			}
		}

		try {
			if (newGroup != null) {
				// A missing target group is created locally before the entry is added to it.
				RosterGroup newRosterGroup = roster.getGroup(newGroup);
				if (newRosterGroup == null) {
					newRosterGroup = roster.createGroup(newGroup);
				}
				newRosterGroup.addEntry(entry);
			}
		} catch (XMPPException e) {
			IXmppStrategy cacheStrategy = XmppConfig.get().getXmppStrategy();
			cacheStrategy.onError(e);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void changeGroupName(String nowGroupName, String newGroupName) throws IOException {
		try {
			if (newGroupName != null) {
				newGroupName = newGroupName.replace("?", "");
			}

			Roster roster = mConn.getRoster();
			// nowGroupName must name an existing group. setName sends the new name to the server
			// for every member.
			RosterGroup nowRosterGroup = roster.getGroup(nowGroupName);

			nowRosterGroup.setName(newGroupName);

			// The local group takes its new name and key at once, so the list refreshed right after
			// this call shows it; the server's roster push then finds it under the new name.
			ReflectUtil.changeField(nowRosterGroup, "name", newGroupName);
			@SuppressWarnings("unchecked")
			ConcurrentMap<String, RosterGroup> groups = (ConcurrentMap<String, RosterGroup>) ReflectUtil.getField(roster, "groups");
			// The two-argument remove drops the old key only if it still maps to this group.
			// putIfAbsent leaves an existing group of the new name in place.
			groups.remove(nowGroupName, nowRosterGroup);
			groups.putIfAbsent(newGroupName, nowRosterGroup);

		} catch (IllegalStateException e) {
			throw new IOException(e);
		}

	}

	@Override
	public List<String> getAllOnlineUser() throws IOException {
		// Builds on getGroupMembers(), so only mutual contacts count. A contact filed in two
		// groups appears twice in the result.
		LinkedHashMap<String, List<String>> groupUsers = getGroupMembers();
		List<String> onlineUsers = new ArrayList<String>();
		Collection<List<String>> users = groupUsers.values();
		for (List<String> list : users) {
			for (String userJid : list) {
				Presence presence = mConn.getRoster().getPresence(userJid);
				if (presence.getType().equals(Presence.Type.available)) {
					onlineUsers.add(userJid);
				}
			}
		}

		return onlineUsers;
	}

	@Override
	public void addFriend(String jid, String nick, String[] group) throws IOException {
		String bareJid = StringUtils.parseBareAddress(jid);
		// Both sides are reduced to bare jids, so "a@host/phone" is rejected when logged in as
		// "a@host/tablet".
		String curUser = StringUtils.parseBareAddress(mConn.getUser());
		if (curUser.equals(bareJid)) {
			throw new IllegalArgumentException("can't add self as a friend");
		}
		if (nick != null) {
			nick = nick.replace("?", "");
		}

		Roster roster = mConn.getRoster();
		try {
			// createEntry adds the contact, with the given groups, to the roster; a server error
			// goes to the strategy rather than the caller.
			roster.createEntry(jid, nick, group);
		} catch (XMPPException e) {
			IXmppStrategy cacheStrategy = XmppConfig.get().getXmppStrategy();
			cacheStrategy.onError(e);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Chat createChat(String jid, MessageListener listener) {
		return mConn.getChatManager().createChat(jid, listener);
	}

	@Override
	public Message sendMessage(Chat chat, String msg) throws IOException {

		// The returned Message is the packet that was sent, or attempted: an XMPPException is
		// passed to the strategy and the message is still returned.
		Message message = new Message();
		message.setBody(msg);

		try {
			chat.sendMessage(message);
		} catch (XMPPException e) {
			IXmppStrategy cacheStrategy = XmppConfig.get().getXmppStrategy();
			cacheStrategy.onError(e);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}

		return message;
	}

	@Override
	public Message sendMessage(MultiUserChat muc, String uid, String msg) throws IOException {

		Message message = muc.createMessage();
		// The sender's uid travels as a message property whose name and value are both uid.
		message.setProperty(uid, uid);
		message.setBody(msg);

		try {
			muc.sendMessage(message);
		} catch (XMPPException e) {
			IXmppStrategy cacheStrategy = XmppConfig.get().getXmppStrategy();
			cacheStrategy.onError(e);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
		return message;
	}

	@Override
	public Message sendLocation(Chat chat, String jsonLatlng) throws IOException {

		Message message = new Message();

		// A one-to-one location message carries only the multimedia extension and no body.
		MultimediaExt multimedia = new MultimediaExt();
		multimedia.type = XmppEnums.ChatType.LOCATION.toString();
		multimedia.data = jsonLatlng;
		message.addExtension(multimedia);
		try {
			chat.sendMessage(message);
		} catch (XMPPException e) {
			IXmppStrategy cacheStrategy = XmppConfig.get().getXmppStrategy();
			cacheStrategy.onError(e);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
		return message;
	}

	@Override
	public Message sendLocation(MultiUserChat muc, String uid, String jsonLatlng) throws IOException {
		Message message = muc.createMessage();
		// The room version sets an empty body alongside the extension, plus the same uid property
		// as group text messages.
		message.setBody("");
		message.setProperty(uid, uid);
		MultimediaExt multimedia = new MultimediaExt();
		multimedia.type = XmppEnums.ChatType.LOCATION.toString();
		multimedia.data = jsonLatlng;
		message.addExtension(multimedia);
		try {
			muc.sendMessage(message);
		} catch (XMPPException e) {
			IXmppStrategy cacheStrategy = XmppConfig.get().getXmppStrategy();
			cacheStrategy.onError(e);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
		return message;
	}

	@Override
	public Message sendMessage(Chat chat, XmppEnums.ChatType type, File file, Integer during) throws IOException {

		Message message = new Message();

		MultimediaExt multimedia = new MultimediaExt();
		multimedia.type = type.toString();

		// The whole file is read into memory and Base64-encoded into the stanza, about four
		// characters per three bytes, so a 30,000-byte file becomes roughly 40,000 characters.
		byte[] bytes = FileUtil.readFile(file);
		String base64Data = Base64Coder.encode(bytes);

		multimedia.data = base64Data;
		multimedia.during = during;

		message.addExtension(multimedia);

		try {
			chat.sendMessage(message);
		} catch (XMPPException e) {
			IXmppStrategy cacheStrategy = XmppConfig.get().getXmppStrategy();
			cacheStrategy.onError(e);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
		return message;
	}

	@Override
	public Message sendMessage(MultiUserChat muc, String uid, XmppEnums.ChatType type, File file, Integer during) throws IOException {
		// Same payload as the one-to-one file send, plus an empty body and the uid property used
		// by room messages.
		Message message = muc.createMessage();
		message.setBody("");
		message.setProperty(uid, uid);
		MultimediaExt multimedia = new MultimediaExt();
		multimedia.type = type.toString();

		byte[] bytes = FileUtil.readFile(file);
		String base64Data = Base64Coder.encode(bytes);

		multimedia.data = base64Data;
		multimedia.during = during;

		message.addExtension(multimedia);

		try {
			muc.sendMessage(message);
		} catch (XMPPException e) {
			IXmppStrategy cacheStrategy = XmppConfig.get().getXmppStrategy();
			cacheStrategy.onError(e);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
		return message;
	}

	@Override
	public void pepMessage(PacketExtension payload) throws IOException  {

		try {
			// Before any login there is no PEP manager, and the publish is skipped without error.
			if (mPepManager != null) {
				mPepManager.publish(new VidPepItem(payload));
			}
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void setSubscriptionMode(Roster.SubscriptionMode mod) {
		mConn.getRoster().setSubscriptionMode(mod);
	}

	@Override
	public Roster.SubscriptionMode getSubscriptionMode() {
		return mConn.getRoster().getSubscriptionMode();
	}

	@Override
	public void removeEntry(String jid) {
		Roster roster = mConn.getRoster();
		RosterEntry entry = roster.getEntry(jid);
		try {
			// A jid that is not in the roster has nothing to remove.
			if (entry != null) {
				roster.removeEntry(entry);
			}
		} catch (XMPPException e) {
			VLog.e("test", e);
		}
	}

	@Override
	public void beFriendForSure(String jid) {

		// Sends "subscribed", granting jid a subscription to this user's presence. Unlike the
		// callers that wrap it, it lets IllegalStateException propagate.
		Presence pSubed = new Presence(Presence.Type.subscribed);
		pSubed.setTo(jid);
		mConn.sendPacket(pSubed);

	}

	/**
	 * directly beFriend who sent addfriend request auto accept friend model
	 */
	@Override
	public void acceptFriendRequest(String jid) throws IOException {

		try {
			beFriendForSure(jid);

			// The "subscribe" sent after granting asks for the reverse subscription, so the pair
			// becomes mutual ("both"), the only state getGroupMembers() lists.
			Presence pSub = new Presence(Presence.Type.subscribe);
			pSub.setTo(jid);
			mConn.sendPacket(pSub);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}

	}

	@Override
	public void rejectFriendRequest(String jid) throws IOException {

		try {
			// Refusing is sent as "unsubscribed" to the requester (RFC 6121), which also revokes a subscription already granted.
			Presence pUnsub = new Presence(Presence.Type.unsubscribed);
			pUnsub.setTo(jid);
			mConn.sendPacket(pUnsub);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void addXmppListener(IBaseXmppListener listener) {
		// Listeners are kept in a static holder, not on the connection, so they survive logout and
		// re-login.
		XmppListenerHolder.addListener(listener);
	}

	@Override
	public void removeXmppListener(IBaseXmppListener listener) {
		XmppListenerHolder.removeListener(listener);
	}

	/**
	 * Created once per manager instance; login() attaches this object and logout() removes it.
	 */
	private ConnectionListener mConnListener = new ConnectionListener() {

		@Override
		public void connectionClosed() {
			VLog.e("test", "xmpp 连接关闭");
			VLog.e(TAG, "connectionClosed normally or that the reconnection process has been aborted.");
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			if (e instanceof XMPPException) {
				// server close during net disconnected
				XMPPException xe = (XMPPException) e;

				StreamError error = xe.getStreamError();
				if (error != null) {
					String reason = error.getCode();
					// A stream error with code "conflict" is reported as onSameAccount. An
					// XMPPException with any other code, or with no stream error, reaches no
					// listener and is only logged.
					if ("conflict".equals(reason)) {
						XmppListenerHolder.callListeners(OnConnectionListener.class, new XmppListenerHolder.IXmppListenerExecutor<OnConnectionListener>() {
							@Override
							public void execute(OnConnectionListener listener) {
								listener.onSameAccount();
							}
						});
					}
				}
			} else {
				// client occur before server
				XmppListenerHolder.callListeners(OnConnectionListener.class, new XmppListenerHolder.IXmppListenerExecutor<OnConnectionListener>() {
					@Override
					public void execute(OnConnectionListener listener) {
						listener.onNetClose();
					}
				});
			}

			Log.e("test", "xmpp 连接非法关闭", e);
		}

		@Override
		public void reconnectingIn(int seconds) {
			// Countdown and failed-retry events are only logged; listeners are told only when a
			// reconnection succeeds.
			VLog.v("test", seconds + " seconds will be reconnected");
		}

		@Override
		public void reconnectionSuccessful() {

			XmppListenerHolder.callListeners(OnConnectionListener.class, new XmppListenerHolder.IXmppListenerExecutor<OnConnectionListener>() {
				@Override
				public void execute(OnConnectionListener listener) {
					listener.onReconnected();
				}
			});

		}

		@Override
		public void reconnectionFailed(Exception e) {
			VLog.v("test", "xmpp 连接重试失败");

		}

	};

}
