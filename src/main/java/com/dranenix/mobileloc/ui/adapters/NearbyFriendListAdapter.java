package com.dranenix.mobileloc.ui.adapters;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.ui.views.RefreshableView;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.DateUtil;
import com.dranenix.mobileloc.utils.GeoUtil;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.mobileloc.vos.UserLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * the adapter to show the nearby friend list
 */
public class NearbyFriendListAdapter extends BaseAdapter {
    /**
     * Users in display order, one row each. refreshList replaces the whole list and loadMore
     * appends to it.
     */
    private List<User> mFriendsList = new ArrayList<>();
    /**
     * Location per user, read by getView to show distance and time. It stays null until
     * refreshList gets a non-null result, and loadMore writes into it, so refreshList must have
     * succeeded first.
     */
    private Map<User, UserLocation> mFilteredFriendsMap;

    @Override
    public int getCount() {
        return mFriendsList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFriendsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it does not follow a user across refreshes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are reused: a new row stores its ViewHolder as its tag, and a reused row gets it
        // back from the tag.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = SysUtil.inflate(R.layout.friend_nearby_child);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.remark = (TextView) convertView.findViewById(R.id.remark);
            holder.gender = (ImageView) convertView.findViewById(R.id.gender);
            holder.age = (TextView) convertView.findViewById(R.id.age);
            holder.distanceTime = (TextView) convertView.findViewById(R.id.distance_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //hide net state
        convertView.findViewById(R.id.net_state).setVisibility(View.GONE);

        // A final copy so the runnables below can capture the holder.
        final ViewHolder holderRef = holder;
        // The item lookup and avatar run on a pool thread. The text views are filled in a post
        // back to the main thread.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                holderRef.user = (User) getItem(position);
                AvatarUtil.setAvatar(holderRef.user, holderRef.avatar);
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        holderRef.remark.setText(holderRef.user.displayName());
                        // A null sex or "M" shows the male icon. Any other non-null value shows
                        // the female icon.
                        holderRef.gender.setBackgroundResource((holderRef.user.sex != null && !"M".equals(holderRef.user.sex)) ? R.drawable.female : R.drawable.male);
                        // A missing birth date shows "0岁" rather than a computed age.
                        holderRef.age.setText(holderRef.user.birth == null ? "0岁" : DateUtil.getAgeByBirthDate(holderRef.user.birth) + "岁");
                        // Distance and time are set only when the map has a location for this
                        // user. Otherwise only a log line is written and distanceTime keeps the
                        // text it already had.
                        if (mFilteredFriendsMap.get(holderRef.user) != null) {
                            double distance = mFilteredFriendsMap.get(holderRef.user).distance;
                            // Kept on the holder so code holding the row can read the distance
                            // without the map.
                            holderRef.distance = distance;
                            long time = mFilteredFriendsMap.get(holderRef.user).time;
                            // Shown as "<distance>|<time>".
                            holderRef.distanceTime.setText(GeoUtil.formatDistance(distance, false) + "|" + DateUtil.formatTime(time));
                        } else {
                            VLog.e("test", "NearbyFriendListAdapter:" + mFilteredFriendsMap.get(holderRef.user));
                        }
                    }
                });

            }
        });
        return convertView;
    }

    /**
     * refresh the nearby friends list
     */
    public void refreshList(final RefreshableView refreshableView, final ListView listView, final View footerView, final ProgressDialog progress) {
        // Page 1 is fetched on a pool thread. On a null result only a toast is shown, and the
        // refresh view and progress dialog are left untouched.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mFilteredFriendsMap = VidUtil.getNearbyFilteredFriends(1);
                    if (mFilteredFriendsMap == null) {
                        MainThreadHandler.makeToast("定位失败,请稍后刷新！");
                        return;
                    }
                } catch (final VidException e) {
                    VidUtil.processException(e);
                    if (progress != null) {
                        progress.dismiss();
                    }
                    return;
                }
                mFriendsList.clear();
                // Page 1 replaces the list; the order is taken from the map's iteration order.
                mFriendsList = getSorttedUsers(mFilteredFriendsMap);
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //finish refresh
                        if (refreshableView != null) {
                            refreshableView.finishRefreshing();
                        }
                        if (footerView != null) {
                            // The footer is shown only with 10 or more users. Checking the footer
                            // count first means it is never added twice or removed when absent.
                            if (mFriendsList.size() < 10 && listView.getFooterViewsCount() == 1) {
                                listView.removeFooterView(footerView);
                            } else if (mFriendsList.size() >= 10 && listView.getFooterViewsCount() == 0) {
                                listView.addFooterView(footerView);
                            }
                        }
                        // Resetting the adapter makes the list pick up the footer change.
                        listView.setAdapter(NearbyFriendListAdapter.this);
                        notifyDataSetChanged();
                        if (progress != null) {
                            progress.dismiss();
                        }
                    }
                });

            }
        });

    }


    /**
     * load more friend list
     *
     * @param loadMoreBtn
     */
    public boolean loadMore(final int pageIndex, final Button loadMoreBtn) {
        boolean isLoaded = false;
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                loadMoreBtn.setEnabled(false);
                loadMoreBtn.setText("加载中...");
            }
        });
        try {
            Map<User, UserLocation> newFilteredFriendsMap = VidUtil.getNearbyFilteredFriends(pageIndex);
            List<User> newFilteredFriends = getSorttedUsers(newFilteredFriendsMap);
            for (User user : newFilteredFriends) {
                // Duplicates are matched by uid.
                if (!containsUser(mFriendsList, user.uid)) {
                    mFriendsList.add(user);
                    isLoaded = true;
                }
            }
            //add the new map to the old map
            if (isLoaded) {
                for (User user : newFilteredFriends) {
                    // The map uses its own key equality here, not uid, and only keys not yet
                    // present are added.
                    if (!mFilteredFriendsMap.containsKey(user)) {
                        mFilteredFriendsMap.put(user, newFilteredFriendsMap.get(user));
                    }
                }
            }
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                    loadMoreBtn.setEnabled(true);
                    loadMoreBtn.setText("查看更多");
                }
            });
            return isLoaded;
        } catch (VidException e) {
            e.printStackTrace();
        }
        return isLoaded;

    }

    /**
     * No sorting is done: the keys come out in the map's iteration order. Walking the copied
     * entries backwards and inserting at index 0 keeps that order, e.g. A,B,C gives [C], then
     * [B,C], then [A,B,C].
     */
    private List<User> getSorttedUsers(Map<User, UserLocation> friendsMap) {
        List<User> friendsList = new ArrayList<>();
        ListIterator<Map.Entry<User, UserLocation>> i = new ArrayList<>(friendsMap.entrySet()).listIterator(friendsMap.size());
        while (i.hasPrevious()) {
            friendsList.add(0, i.previous().getKey());
        }
        return friendsList;
    }


    /**
     * Linear scan, so loadMore costs list size × page size comparisons. Every listed user must
     * have a non-null uid.
     */
    private boolean containsUser(Collection<User> allUserList, String uid) {
        boolean contains = false;
        for (User user : allUserList) {
            if (user.uid.equals(uid)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Caches the row's views. user and distance are filled from getView's background work.
     */
    public static final class ViewHolder {
        public TextView remark;
        public ImageView avatar;
        public ImageView gender;
        public TextView age;
        public TextView distanceTime;
        public User user;
        public double distance;
    }
}
