package com.dranenix.xmpp;

import com.dranenix.xmpp.entities.XmppEnums;
import com.dranenix.xmpp.listeners.IBaseXmppListener;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Wraps one XMPP connection for account, roster, presence, chat and listener operations. Most
 * calls report failures as IOException. Only deleteAccount throws XMPPException, which
 * VXmppUtil.processXmppException can convert. conn() exposes the underlying connection.
 */
public interface IXmppManager {

	/* =========================================================== */
	/* 连接管理 */
	/* =========================================================== */

	void setSubscriptionMode(Roster.SubscriptionMode mode);

	/**
	 * Roster.SubscriptionMode decides how Smack's roster answers incoming subscription requests:
	 * accept all, reject all, or leave them to the application.
	 */
	Roster.SubscriptionMode getSubscriptionMode();

	/**
	 * 注册
	 * 
	 * @param username
	 * @param password
	 * @param attributes
	 * @throws IOException
	 */
	void register(String username, String password,
			Map<String, String> attributes) throws IOException;

	/**
	 * 登陆
	 * 
	 * @param username
	 * @param password
	 * @throws IOException
	 */
	void login(String username, String password) throws IOException;

	/**
	 * 注销
	 */
	void logout();

	/**
	 * Callers can check this before roster, presence or chat calls that need a logged-in session.
	 */
	boolean isAuthenticated();

	/* =========================================================== */
	/* 好友与分组管理 */
	/* =========================================================== */

	void removeEntry(String IMUserId);

	void addFriend(String IMUserId, String remark, String[] groups)
			throws IOException;

	/**
	 * 发起好友请求
	 * 
	 * @param IMUserId
	 */
	void beFriendForSure(String IMUserId);

	/**
	 * 拒绝好友请求
	 * 
	 * @throws IOException
	 */
	void rejectFriendRequest(String IMUserId) throws IOException;

	/**
	 * 接受好友
	 * 
	 * @param jid
	 * @throws IOException
	 */
	void acceptFriendRequest(String jid) throws IOException;

	/**
	 * 改变群组名称
	 * 
	 * @param groupName
	 * @param newGroupName
	 * @throws IOException
	 */
	void changeGroupName(String groupName, String newGroupName)
			throws IOException;

	/**
	 * 改变好友名称
	 * 
	 * @param jid
	 * @param nickName
	 * @throws IOException
	 */
	void changeNickname(String jid, String nickName) throws IOException;

	/**
	 * 移动好友到不同群组
	 * 
	 * @param jid
	 * @param toGroup
	 * @throws IOException
	 */
	void moveToGroup(String jid, String toGroup) throws IOException;

	/**
	 * 群组列表
	 * 
	 * @return
	 */
	public List<String> getGroups();

	/**
	 * 地址簿中的所以联系人列表
	 * 
	 * @return
	 */
	List<String> getAllRosterUsers();

	/**
	 * 获取所有群里成员
	 * 
	 * @return
	 * @throws IOException
	 */
	LinkedHashMap<String, List<String>> getGroupMembers() throws IOException;

	/**
	 * 删除帐号
	 * 
	 * @param name
	 * @throws XMPPException
	 */
	void deleteAccount(String name) throws XMPPException;

	/**
	 * 更改密码
	 * 
	 * @param newPwd
	 * @throws IOException
	 */
	void changePwd(String newPwd) throws IOException;

	/* =========================================================== */
	/* 在线状态管理 */
	/* =========================================================== */

	/**
	 * 改变在线状态
	 * 
	 * @param newPresence
	 * @throws IOException
	 */
	void changePresence(XmppEnums.VPresence newPresence) throws IOException;

	/**
	 * 获取在线用户
	 * 
	 * @return
	 * @throws IOException
	 */
	List<String> getAllOnlineUser() throws IOException;

	/* =========================================================== */
	/* 聊天管理 */
	/* =========================================================== */

	Chat createChat(String jid, MessageListener listener);

	/**
	 * Sends a file as multimedia of the given type. Receivers read during back only for AUDIO
	 * records and store 0 when it is null.
	 */
	Message sendMessage(Chat chat, XmppEnums.ChatType type, File file,
			Integer during) throws IOException;

	/**
	 * Plain text overload. Receivers store such a message as TXT, or as HTML if it also carries an
	 * XHTML body.
	 */
	Message sendMessage(Chat chat, String message) throws IOException;

	/**
	 * 发送位置信息
	 * 
	 * @param chat
	 * @param location
	 * @return
	 * @throws IOException
	 */
	Message sendLocation(Chat chat, String location) throws IOException;

	/**
	 * 群聊
	 * 
	 * @throws IOException
	 */
	public Message sendMessage(MultiUserChat muc, String nickname,
			XmppEnums.ChatType type, File file, Integer during) throws IOException;

	/**
	 * 群聊
	 * 
	 * @param muc
	 * @param nickname
	 * @param message
	 * @return
	 * @throws IOException
	 */
	public Message sendMessage(MultiUserChat muc, String nickname,
			String message) throws IOException;

	/**
	 * 群聊
	 * 
	 * @param muc
	 * @param nickname
	 * @param location
	 * @return
	 * @throws IOException
	 */
	public Message sendLocation(MultiUserChat muc, String nickname,
			String location) throws IOException;

	/* =========================================================== */
	/* 其他 */
	/* =========================================================== */

	/**
	 * PEP
	 * 
	 * @param extension
	 * @throws IOException
	 */
	void pepMessage(PacketExtension extension) throws IOException;

	/**
	 * add a listener
	 * 
	 * @param listener
	 */
	void addXmppListener(IBaseXmppListener listener);

	/**
	 * 移除一个监听器
	 * 
	 * @param listener
	 */
	void removeXmppListener(IBaseXmppListener listener);

	/**
	 * get current conn
	 * 
	 * @return
	 */
	XMPPConnection conn();

}
