/*
 * Shows the XMPP roster as an expandable list: groups come from XmppManager.getGroupMembers as a
 * LinkedHashMap from group name to member jids, with a null key for friends outside any group.
 * refreshList reloads that map and notifies the list; the presence and friend-change listener
 * schedules it on the main thread after a delay, and the message listener updates the last-message
 * time and unread badge of matching rows in place. Both listeners are registered in the
 * constructor and dropped only by removeListeners. Until the first refreshList, every count is
 * zero.
 */
package com.dranenix.mobileloc.ui.adapters;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.ui.views.BadgeView;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.DateUtil;
import com.dranenix.mobileloc.vos.ChatRecord;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.entities.XmppEnums;
import com.dranenix.xmpp.listeners.OnMsgReceivedListener;
import com.dranenix.xmpp.listeners.OnUserStatusListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class FriendExpandableListAdapter extends BaseExpandableListAdapter implements OnMsgReceivedListener {

    /**
     * Null until refreshList succeeds and reset to null when loading fails; every method treats
     * null as an empty list. Group position 0 is the null key and position n greater than 0 is the
     * n-th entry counted back from the end.
     */
    private LinkedHashMap<String, List<String>> friendsMap;
    /**
     * Every holder created by getChildView is added once and never removed. Copy-on-write
     * iteration works on a snapshot, so the listener callbacks can loop over it while getChildView
     * adds new holders.
     */
    private List<ChildViewHolder> childViewHolderList = new CopyOnWriteArrayList<ChildViewHolder>();

    private OnUserStatusListener.AbsOnUserStatusListener mAbsOnUserStatusListener = new OnUserStatusListener.AbsOnUserStatusListener() {

        @Override
        public void onPresenceChanged(String jid, final XmppEnums.VPresence presence) {
            for (final ChildViewHolder holder : childViewHolderList) {
                // Rows are matched by uid, the local part of the jid that parseName returns; only
                // rows whose background lookup has already set holder.user can match, and the loop
                // stops at the first match.
                if (holder.user != null && holder.user.uid.equals(StringUtils.parseName(jid))) {
                    MainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Every presence other than OFFLINE shows the online icon.
                            if (presence != XmppEnums.VPresence.OFFLINE) {
                                holder.netState.setBackgroundResource(R.drawable.status_online);
                            } else {
                                holder.netState.setBackgroundResource(R.drawable.status_offline);
                            }

                            // The icon changes at once and the full roster is reloaded two seconds
                            // later through refreshList.
                            MainThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            }, 2000);
                        }
                    });
                    break;
                }
            }
        }

        @Override
        public void onFriendAccepted(String jid) {
            super.onFriendAccepted(jid);
            // A newly accepted friend shows up when the roster is reloaded four seconds after the
            // event.
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            }, 4000);
        }

        @Override
        public void onFriendRemoved(String jid) {
            super.onFriendRemoved(jid);
            // A removed friend disappears when the roster is reloaded three seconds later.
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            }, 3000);
        }
    };

    /**
     * No data is loaded here; the list stays empty until refreshList is called.
     */
    public FriendExpandableListAdapter() {
        XmppManager.get().addXmppListener(this);
        XmppManager.get().addXmppListener(mAbsOnUserStatusListener);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        User user = null;
        if (friendsMap != null) {
            String jid = null;
            // Example with keys inserted as null, A, B: position 0 reads the null group, position
            // 1 steps back once to B and position 2 twice to A. The entries are copied into a list
            // because a LinkedHashMap iterator only moves forward.
            if (groupPosition != 0) {
                // walk the groups backwards from the end of the map
                ListIterator<Map.Entry<String, List<String>>> listIterator =
                        new ArrayList<Map.Entry<String, List<String>>>(friendsMap.entrySet()).listIterator(friendsMap.size());
                Map.Entry<String, List<String>> entry = null;
                for (int i = groupPosition; i > 0; i--) {
                    entry = listIterator.previous();
                }
                jid = entry.getValue().get(childPosition);
            } else {
                jid = friendsMap.get(null).get(childPosition);
            }
            // May block on the network, so getChildView does its own lookup on the thread pool.
            user = AccManager.get().getUserInfo(StringUtils.parseName(jid));
        }
        return user;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (friendsMap == null) {
            return 0;
        } else {
            // Uses the same backward walk as getChild and getGroup, so the count matches the
            // member list that getChild and getChildView index into.
            if (groupPosition != 0) {
                ListIterator<Map.Entry<String, List<String>>> listIterator =
                        new ArrayList<Map.Entry<String, List<String>>>(friendsMap.entrySet()).listIterator(friendsMap.size());
                Map.Entry<String, List<String>> entry = null;
                for (int i = groupPosition; i > 0; i--) {
                    entry = listIterator.previous();
                }
                return entry.getValue().size();

            } else {
                return friendsMap.get(null).size();
            }
        }
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        // Returns null while no roster is loaded, the same state in which every group reports zero
        // children.
        if (friendsMap == null) {
            return null;
        }

        ChildViewHolder holder;
        if (convertView == null) {
            convertView = SysUtil.inflate(R.layout.expand_child);
            holder = new ChildViewHolder();
            // The holder joins childViewHolderList only when a view is inflated, so recycled views
            // are not added again.
            childViewHolderList.add(holder);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.netState = (ImageView) convertView.findViewById(R.id.net_state);
            holder.remark = (TextView) convertView.findViewById(R.id.remark);
            holder.msg = (TextView) convertView.findViewById(R.id.msg);
            holder.time = (TextView) convertView.findViewById(R.id.txt_time);
            //新消息
            TextView unReadTxt = (TextView) convertView.findViewById(R.id.txt_unread);
            // The badge is built over the txt_unread view with the application context.
            holder.badgeView = new BadgeView(VLib.app(), unReadTxt);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        final ChildViewHolder finalHolder = holder;
        // The row's jid is read here, on the main thread, where refreshList changes the map.
        List<String> friendList = friendsMap.get(getGroup(groupPosition));
        final String jid = friendList.get(childPosition);
        finalHolder.jid = jid;
        // User lookup and avatar loading run off the main thread. The user is stored on the holder
        // so the presence and message listeners can match the row; the result is written only
        // while the row still shows this jid.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final User user = AccManager.get().getUserInfo(StringUtils.parseName(jid));
                final Bitmap avatar = AvatarUtil.toRoundCorner(AvatarUtil.getBitmapFromUser(user, false));
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!jid.equals(finalHolder.jid)) {
                            return;
                        }
                        finalHolder.user = user;
                        finalHolder.avatar.setImageBitmap(avatar);
                        if(finalHolder.user == null) {
                            VLog.e("test", "getUserInfo fail!");
                        }else {
                            finalHolder.msg.setText(finalHolder.user.signature);
                            finalHolder.remark.setText(finalHolder.user.displayName());
                        }
                    }
                });
            }
        });

        // The status icon is set synchronously from the roster presence of the stored jid,
        // independent of the background user lookup.
        if (isUserOnline(groupPosition, childPosition)) {
            holder.netState.setBackgroundResource(R.drawable.status_online);
        } else {
            holder.netState.setBackgroundResource(R.drawable.status_offline);
        }

        // Without a current user the method returns before the time and badge updates, so a
        // recycled row keeps the previous friend's values.
        if (AccManager.get().getCurUser() == null) {
            VLog.e("test", "curUser is null!");
            return convertView;
        }
        // Only the first row of the cursor is read, keyed by the uid part of the jid; the cursor
        // is closed whether or not it had a row.
        Cursor c = DbCacheHolder.getChatRecordCursor(0, 1, StringUtils.parseName(jid));
        if (c.moveToFirst()) {
            List<ChatRecord> list = ChatRecord.fromCursor2List(c);
            ChatRecord record = list.get(0);
            String time = CommUtil.formatDate(record.sayTime);
            Date date = record.sayTime;
            long day = DateUtil.formatDay(date.getTime());
            // formatDay yields a day offset: 0 shows the time as HH:mma in the US locale, so 14:05
            // becomes 14:05PM; -1 and -2 get fixed labels; any other offset keeps
            // CommUtil.formatDate.
            if (day == 0) {
                SimpleDateFormat df = new SimpleDateFormat("HH:mma", Locale.US);
                time = df.format(date);
            } else if (day == -1) {
                time = "昨天";
            } else if (day == -2) {
                time = "前天";
            }
            holder.time.setText(time);
        }
        c.close();
        int unReadNum = DbCacheHolder.getUnReadNum(StringUtils.parseName(jid));

        // Zero unread hides the badge; otherwise counts above 99 show as 99+, so 150 reads 99+ and
        // 7 reads 7.
        if (unReadNum == 0) {
            holder.badgeView.setText("1");
            holder.badgeView.hide();
        } else {
            if (unReadNum > 99) {
                holder.badgeView.setText("99+");
            } else {
                holder.badgeView.setText(unReadNum + "");
            }
            holder.badgeView.show();
        }
        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The null key is returned for position 0 only when the map contains it; any other
        // position walks back from the last entry as in getChild.
        if (friendsMap != null) {
            // the ungrouped friends (null key) come first
            if (groupPosition == 0) {
                for (String key : friendsMap.keySet()) {
                    if (key == null) {
                        return null;
                    }
                }
            }
            ListIterator<Map.Entry<String, List<String>>> listIterator =
                    new ArrayList<Map.Entry<String, List<String>>>(friendsMap.entrySet()).listIterator(friendsMap.size());
            Map.Entry<String, List<String>> entry = null;
            for (int i = groupPosition; i > 0; i--) {
                entry = listIterator.previous();
            }
            return entry.getKey();

        } else {
            return null;
        }
    }

    @Override
    public int getGroupCount() {
        // Counts every key, including the null group.
        return friendsMap == null ? 0 : friendsMap.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (friendsMap == null) {
            return null;
        }
        GroupViewHolder viewHolder;
        if (convertView == null) {
            convertView = SysUtil.inflate(R.layout.expand_group);
            viewHolder = new GroupViewHolder();
            viewHolder.expandStateImg = (ImageView) convertView.findViewById(R.id.expand_state);
            viewHolder.groupNameTxt = (TextView) convertView.findViewById(R.id.group_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        // groupName keeps the raw key, null for ungrouped friends, while the label shows a fixed
        // caption in that case.
        viewHolder.groupName = getGroup(groupPosition) == null ? null : getGroup(groupPosition).toString();

        viewHolder.groupNameTxt.setText(getGroup(groupPosition) == null ? "我的好友" : getGroup(groupPosition).toString());
        // The indicator drawable is set again on every bind according to isExpanded.
        if (isExpanded) {
            viewHolder.expandStateImg.setBackgroundResource(R.drawable.skin_indicator_unexpanded);
        } else {
            viewHolder.expandStateImg.setBackgroundResource(R.drawable.skin_indicator_expanded);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * True only for Presence.Type.available; the roster lookup uses the jid as stored in the group
     * map, and both positions must be valid for the current friendsMap.
     */
    private boolean isUserOnline(int groupPosition, int childPosition) {
        List<String> friendList = friendsMap.get(getGroup(groupPosition));
        String jid = friendList.get(childPosition);
        Presence presence = XmppManager.get().conn().getRoster().getPresence(jid);
        return presence.getType().equals(Presence.Type.available);
    }

    public void refreshList() {
        VLog.d("test","好友列表刷新");
        // On IOException the map becomes null, so the list shows nothing; notifyDataSetChanged
        // runs in both cases.
        try {
            friendsMap = XmppManager.get().getGroupMembers();
        } catch (IOException e) {
            friendsMap=null;
            VLog.e("test", e);
        }
        notifyDataSetChanged();
    }


    /**
     * user stays null until the background lookup in getChildView succeeds for the row's current
     * jid; jid is that current member and guards the lookup against recycling.
     */
    public static final class ChildViewHolder {
        public ImageView avatar;
        public ImageView netState;
        public TextView remark;
        public TextView msg;
        public TextView time;
        public BadgeView badgeView;
        public User user;
        public String jid;
    }

    public static final class GroupViewHolder {
        public String groupName;
        public ImageView expandStateImg;
        public TextView groupNameTxt;
    }

    @Override
    public void onMsgReceived(Chat chat, Message msg) {
        // parseBareAddress drops the resource, so the participant is compared with the bare jid
        // stored on the user.
        String jid = StringUtils.parseBareAddress(chat.getParticipant());
        // Unlike the presence listener this loop does not stop at a match, so every holder whose
        // user has this jid is updated.
        for (ChildViewHolder holder : childViewHolderList) {
            if (holder.user != null && holder.user.jid.equals(jid)) {
                MainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Re-reads the latest chat record and unread count on the main thread and
                        // applies the same day-offset formatting as getChildView; the badge is
                        // shown whenever a record exists.
                        Cursor c = DbCacheHolder.getChatRecordCursor(0, 1, holder.user.uid);
                        if (c.moveToFirst()) {
                            List<ChatRecord> list = ChatRecord.fromCursor2List(c);
                            ChatRecord record = list.get(0);
                            String time = CommUtil.formatDate(record.sayTime);
                            Date date = record.sayTime;
                            long day = DateUtil.formatDay(date.getTime());
                            if (day == 0) {
                                SimpleDateFormat df = new SimpleDateFormat("HH:mma", Locale.US);
                                time = df.format(date);
                            } else if (day == -1) {
                                time = "昨天";
                            } else if (day == -2) {
                                time = "前天";
                            }
                            holder.time.setText(time);

                            int unReadNum = DbCacheHolder.getUnReadNum(holder.user.uid);
                            holder.badgeView.setText(unReadNum + "");
                            holder.badgeView.show();
                        }
                        c.close();
                    }
                });

            }
        }

    }

    /**
     * Unregisters both listeners that the constructor added.
     */
    public void removeListeners() {
        XmppManager.get().removeXmppListener(this);
        XmppManager.get().removeXmppListener(mAbsOnUserStatusListener);
    }
}
