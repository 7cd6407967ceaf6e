/*
 * Keeps the signed-in user for the app and coordinates account actions across the HTTP service,
 * the XMPP connection and two caches. Registration goes through HTTP, tries an avatar upload, then
 * calls login, which signs in over HTTP and then XMPP, sets the roster subscription mode and
 * notifies connection listeners. mCurUser is the shared state: login sets it, logout clears it,
 * and profile and avatar updates write into it after broadcasting the change over XMPP. User
 * lookups read the memory cache, then the per-user database, then the server, and fill in
 * relationship, remark and presence from the XMPP roster.
 */
package com.dranenix.mobileloc.managers.inner;

import android.database.Cursor;

import com.dranenix.acmn.utils.andr.FLog;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.acmn.utils.java.ReflectUtil;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.cache.MemCacheHolder;
import com.dranenix.mobileloc.exeptions.VBadNetException;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.entities.XmppEnums;
import com.dranenix.xmpp.exts.UserExt;
import com.dranenix.xmpp.inner.XmppListenerHolder;
import com.dranenix.xmpp.inner.XmppUtil;
import com.dranenix.xmpp.listeners.OnConnectionListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;

public class InnerAccManagerImpl implements AccManager.IAccManager {
    private static final String TAG = "accmgr";
    public static Map<String, User> contacters;
    /**
     * Set only after both logins pass and cleared by logout; getUserInfo refuses database access
     * while it is null.
     */
    private User mCurUser;
    private HttpManager.IHttpManager mHttpMgr;
    private XmppManager mXmppMgr;

    public InnerAccManagerImpl() {
        mHttpMgr = HttpManager.get();
        mXmppMgr = XmppManager.get();
    }

    public User getCurUser() {
        return mCurUser;
    }

    /**
     * 1，通过http进行注册 2，注册成功后上传头像，再自动登陆http以及xmpp
     *
     * @param type
     * @param account
     * @param pwd
     * @throws VidException
     */
    public User register(String type, String account, String pwd, String sex, String nick, File avatarFile) throws VidException {
        long t0 = System.currentTimeMillis();
        // Any VidException from HTTP registration propagates, so no avatar upload or login is
        // attempted.
        String uid = mHttpMgr.register(type, account, pwd, sex, nick);
        long t1 = System.currentTimeMillis();
        // Integer division truncates the duration, so 2900 ms logs as 2 seconds.
        FLog.d("Register state", "http注册成功,注册时长:" + (t1 - t0) / 1000 + "秒");
        try {
            // uid is the new account's id, not null, so setAvatar only uploads over HTTP here; it
            // neither broadcasts nor touches mCurUser.
            setAvatar(uid, avatarFile);
        } catch (Throwable e) {
            MainThreadHandler.makeToast("由于网络原因，你的头像没有上传成功");
            FLog.d("setAvatar>>>>" + CommUtil.formatException(e));
        }
        // Sign-in reuses the same credentials; a failure here propagates even though the account
        // was already created.
        mCurUser = login(type, account, pwd);
        return mCurUser;
    }

    /**
     * 登陆http以及xmpp，xmpp登陆成功后，就可以接收通知和聊天消息了
     *
     * @param account
     * @param pwd
     * @throws VidException
     */
    public User login(final String type, String account, String pwd) throws VidException {
        long t0 = System.currentTimeMillis();
        // 1>http登陆
        User user = mHttpMgr.login(type, account, pwd);
        long t1 = System.currentTimeMillis();
        FLog.d("Login state", "http登录成功,登录时长:" + (t1 - t0) / 1000 + "秒");
        // 2>Xmpp登陆
        try {
            // XMPP signs in with the uid from the HTTP response, not the account name, plus the
            // same password.
            mXmppMgr.login(user.uid, pwd);
            long t2 = System.currentTimeMillis();
            FLog.d("Login state", "xmpp登录成功,登录时长:" + (t2 - t1) / 1000 + "秒");
            // Defaults to accepting all subscription requests when the preference was never saved.
            boolean allowBeFriend = SysUtil.getBooleanPref("com.dranenix.pref.ALLOW_BE_FRIEND", true);
            if (allowBeFriend) {
                mXmppMgr.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            } else {
                mXmppMgr.setSubscriptionMode(Roster.SubscriptionMode.reject_all);
            }
        } catch (IllegalStateException ise) {
            VLog.w("test", "XMPP已经处于登陆状态，忽略此异常");
            VLog.w("test", ise);
        } catch (IOException e) {
            // A network failure leaves mCurUser unchanged and no listener is notified.
            throw new VBadNetException(e);
        }
        mCurUser = user;
        // 通知外部已经连接上了
        XmppListenerHolder.callListeners(OnConnectionListener.class, new XmppListenerHolder.IXmppListenerExecutor<OnConnectionListener>() {

            @Override
            public void execute(OnConnectionListener listener) {
                listener.onConnected();
            }
        });

        return mCurUser;
    }

    @Override
    public void logout() {
        try {
            // Cleared before anything that can throw, so the user counts as signed out even if the
            // XMPP or HTTP logout fails.
            mCurUser = null;
            mXmppMgr.logout();
            mHttpMgr.logout();
            XmppListenerHolder.callListeners(OnConnectionListener.class, new XmppListenerHolder.IXmppListenerExecutor<OnConnectionListener>() {

                @Override
                public void execute(OnConnectionListener listener) {
                    listener.onDisconnected();
                }

            });
        } catch (Throwable e) {
            VLog.w("test", e);
        }
    }

    /***
     * 先从内存和数据库缓存中读取用户信息，缓存中没有时从服务器获取
     * <p>
     * 互为好友时将结果写入缓存
     *
     * @param uid
     */
    @Override
    public User getUserInfo(String uid) {
        User user = MemCacheHolder.getUser(uid);
        if (user == null) {
            // The database is per user (see CacheProvider), so without a signed-in user the lookup
            // stops here instead of falling through to the server.
            if (mCurUser == null) {
                VLog.e("test", "curUser == null, can't access database!");
                return null;
            }
            user = DbCacheHolder.getUser(uid);
        }
        if (user == null) {
            // 缓存中没有，需要连服务器,不能在主线程中调用此方法
            HttpManager.IHttpManager httpMgr = HttpManager.get();
            List<User> userArr = null;
            try {
                userArr = httpMgr.getUserInfo("UID", uid);
            } catch (VidException e) {
                // On failure the exception goes to VidUtil and user stays null, so the roster step
                // is skipped and null is returned.
                VidUtil.processException(e);
            }
            if (userArr != null && userArr.size() > 0)
                user = userArr.get(0);
            // 解析关系
            String jid = XmppUtil.buildJid(uid);
            Roster roster = XmppManager.get().conn().getRoster();
            RosterEntry entry = roster.getEntry(jid);
            if (entry != null && user != null) {
                user.jid = jid;
                // 设置标签
                if (!user.uid.equals(entry.getName()))
                    user.remark = entry.getName();
                // 设置好友关系
                user.relationship = XmppUtil.rosterType2relationship(entry.getType());
                user.presence = XmppUtil.fromXmppPresence(roster.getPresence(jid));
                // Only mutual friends are cached; any other user is fetched from the server again
                // on each call.
                if (user.relationship == XmppEnums.Friendship.BOTH) {// 互相为好友关系
                    VLog.d("test", "getUserInfo:" + user.toString());
                    DbCacheHolder.addUser(user);
                    MemCacheHolder.updateUser(user);
                }
            }
        }
        return user;
    }

    @Override
    public void setUserInfo(String... kvArray) {
        try {
            mHttpMgr.setUserInfo(kvArray);
        } catch (VidException e) {
            // A value the server refuses as taken (code 10, an email in use) is neither broadcast nor kept.
            if (e.getCode() == 10) throw new IllegalArgumentException(e);
            VidUtil.processException(e);
        }
        UserExt userExt = new UserExt();
        for (int i = 0; i < kvArray.length; i += 2) {
            userExt.put(kvArray[i], kvArray[i + 1]);
        }
        try {
            // The changed fields are published over XMPP; on a network failure the local user is
            // left unchanged although the server already accepted the change.
            mXmppMgr.pepMessage(userExt);
        } catch (IOException e) {
            VidUtil.processException(new VBadNetException());
            return;
        }
        for (int i = 0; i < kvArray.length; i += 2) {
            String k = kvArray[i];
            String v = kvArray[i + 1];
            // birth arrives as epoch milliseconds in a string; any other key is copied by
            // reflection into the User field of the same name.
            if ("birth".equals(k)) {
                mCurUser.birth = new Date(Long.parseLong(v));
            } else {
                ReflectUtil.changeField(mCurUser, k, v);
            }
        }
    }

    @Override
    public String setAvatar(String uid, File file) throws VidException {
        String uri = mHttpMgr.setAvatar(uid, file);
        if (uid == null) {
            UserExt userExt = new UserExt();
            userExt.put("avatarUri", uri);

            try {
                mXmppMgr.pepMessage(userExt);
            } catch (IOException e) {
                throw new VBadNetException(e);
            }
            mCurUser.avatarUri = uri;
        }
        return uri;
    }

    @Override
    public Collection<User> getAllUser() {
        Collection<User> collection = MemCacheHolder.getAllUser();
        if (collection == null) {
            String synced = SysUtil.getPref("FRIENDS_SYNCED");
            // Without an authenticated XMPP connection there is no roster, so nothing is built or
            // cached.
            if (!mXmppMgr.isAuthenticated())
                return null;
            Roster roster = mXmppMgr.conn().getRoster();
            // After the first full sync the database holds the friends, so only roster details are
            // refreshed here.
            if ("Y".equals(synced)) {
                // roster的数据已经通过数据库同步完成,直接从数据库获取即可
                Cursor cursor = DbCacheHolder.getAllUser(XmppEnums.Friendship.BOTH);// 只获取好友状态为BOTH的数据,即互为朋友关系
                collection = User.fromCursorToList(cursor);
                for (User user : collection) {
                    String jid = XmppUtil.buildJid(user.uid);
                    RosterEntry fromXmpp = roster.getEntry(jid);
                    if (fromXmpp != null) {
                        user.jid = jid;
                        if (!user.uid.equals(fromXmpp.getName()))
                            user.remark = fromXmpp.getName();
                        user.relationship = XmppUtil.rosterType2relationship(fromXmpp.getType());
                        user.presence = XmppUtil.fromXmppPresence(roster.getPresence(user.jid));
                    }
                }
            } else {
                // roster的数据还未同步，需要先获取所有联系人的数据
                Collection<RosterEntry> rosterEntries = roster.getEntries();
                if (rosterEntries.size() != 0) {
                    List<String> uidList = new ArrayList<String>(rosterEntries.size());
                    for (RosterEntry rosterEntry : rosterEntries) {
                        String uid = StringUtils.parseName(rosterEntry.getUser());
                        uidList.add(uid);
                    }
                    try {
                        List<User> userList = mHttpMgr.getMultUserInfo(uidList);
                        for (User user : userList) {
                            // Each returned user is matched to its roster entry by uid; the first
                            // match wins.
                            for (RosterEntry entry : rosterEntries) {
                                String jid = entry.getUser();
                                String entryUid = StringUtils.parseName(jid);
                                if (entryUid.equals(user.uid)) { // 存在于联系人中
                                    user.jid = jid;
                                    if (!user.uid.equals(entry.getName()))
                                        user.remark = CommUtil.isEmpty(entry.getName()) ? null : entry.getName();
                                    user.relationship = XmppUtil.rosterType2relationship(entry.getType());
                                    user.presence = XmppUtil.fromXmppPresence(roster.getPresence(user.jid));
                                    break;
                                }
                            }
                        }
                        collection = userList;
                        DbCacheHolder.refreshUser(userList);
                        // The flag is saved only after the database refresh, so a failed request
                        // repeats the full sync on a later call.
                        SysUtil.savePref("FRIENDS_SYNCED", "Y");
                    } catch (VidException e) {
                        VidUtil.processException(e);
                    }
                } else {
                    // An empty roster yields an empty list, which is cached, while the sync flag
                    // stays unset.
                    collection = new ArrayList<User>(0);
                }
            }
            MemCacheHolder.setUserCache(collection);
        }
        return collection;
    }

    @Override
    public void deleteUser(String userJid) {
        // The roster entry is removed by full JID, while both caches are keyed by its local part.
        XmppManager.get().removeEntry(userJid);
        MemCacheHolder.removeUser(StringUtils.parseName(userJid));
        DbCacheHolder.deleteUser(StringUtils.parseName(userJid));
    }
}
