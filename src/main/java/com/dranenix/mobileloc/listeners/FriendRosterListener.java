/*
 * Reacts to friend-relation events from the XMPP roster. A friend request posts an ongoing
 * status-bar notification that opens the friends screen. An acceptance, rejection or removal shows
 * a toast naming the other user. Each handler cuts the JID down to its user part with
 * StringUtils.parseName and looks that user up through AccManager to get a display name. A removal
 * also drops the user from the memory cache and the database cache. Callers share one instance,
 * which getInstance creates lazily on first use.
 */
package com.dranenix.mobileloc.listeners;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.activities.FriendsActivity;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.cache.MemCacheHolder;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.listeners.OnUserStatusListener;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 好友请求监听
 */
public class FriendRosterListener extends OnUserStatusListener.AbsOnUserStatusListener {

    /**
     * Shared instance, created by the first getInstance call and returned unchanged after that.
     */
    private static FriendRosterListener friendRosterListener;

    public static FriendRosterListener getInstance() {
        if (friendRosterListener == null) {
            friendRosterListener = new FriendRosterListener();
        }
        return friendRosterListener;
    }

    /**
     * The notification is posted with id 1 and the sender's JID as tag, so each requester gets a
     * separate entry and a repeated request from the same JID replaces it. FLAG_ONGOING_EVENT
     * keeps the entry from being cleared by the user's clear-all. The same id and tag travel in
     * the intent extras next to the JID.
     */
    @Override
    public void onFriendRequest(final String jid) {
        String uid = StringUtils.parseName(jid);
        User fromUser = AccManager.get().getUserInfo(uid);

        final Notification notification = new Notification(R.drawable.ic_launcher, "[" + fromUser.displayName() + "] 请求加您为好友", System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;

        final Intent notifIntent = new Intent(VLib.app(), FriendsActivity.class);
        notifIntent.putExtra("com.dranenix.extra.NOTIF_ID", 1);
        notifIntent.putExtra("com.dranenix.extra.NOTIF_TAG", jid);
        notifIntent.putExtra("com.dranenix.extra.JID", jid);// 这样子可以获取字段
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the user part of the JID, parsed as an int, so that part must be all
        // digits or parseInt throws. For example, "10023@host/res" gives uid "10023" and request
        // code 10023. A separate code per requester keeps their PendingIntents apart, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        final PendingIntent pi = PendingIntent.getActivity(VLib.app(), Integer.parseInt(uid), notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.contentIntent = pi;
        // Title and text go into the extras in addition to the ticker text passed to the
        // constructor.
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, "添加好友请求");
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, "[" + fromUser.displayName() + "] 请求加您为好友");
        SysUtil.showNotification(1, jid, notification);
    }

    @Override
    public void onFriendAccepted(String jid) {
        String fromUid = StringUtils.parseName(jid);
        User fromUser = AccManager.get().getUserInfo(fromUid);
        MainThreadHandler.makeToast("您已与 [" + fromUser.displayName() + "] 成为好友了");
    }

    @Override
    public void onFriendRejected(String jid) {
        String fromUid = StringUtils.parseName(jid);
        User fromUser = AccManager.get().getUserInfo(fromUid);
        MainThreadHandler.makeToast("[" + fromUser.displayName() + "] 拒绝了你的好友请求");
    }

    @Override
    public void onFriendRemoved(String jid) {
        String fromUid = StringUtils.parseName(jid);
        User fromUser = AccManager.get().getUserInfo(fromUid);
        MainThreadHandler.makeToast("好友 [" + fromUser.displayName() + "] 把你删除了");
        // The display name was read at the top, before the user is dropped from both caches here.
        MemCacheHolder.removeUser(StringUtils.parseName(jid));
        DbCacheHolder.deleteUser(StringUtils.parseName(jid));
    }
}
