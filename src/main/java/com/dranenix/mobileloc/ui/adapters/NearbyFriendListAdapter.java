package com.dranenix.mobileloc.ui.adapters;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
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
import java.util.LinkedHashMap;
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
     * Location per user, read by getView to show distance and time. It stays empty until
     * refreshList gets a non-null result, which replaces it, and loadMore writes into it.
     */
    private Map<User, UserLocation> mFilteredFriendsMap = new LinkedHashMap<>();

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
        // The row's user is taken here, on the main thread; a reused row thus holds its current
        // user.
        final User user = (User) getItem(position);
        holderRef.user = user;
        // The avatar loads on a pool thread. The views are filled in a post back to the main
        // thread, only while the row still shows this user.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap avatar = AvatarUtil.toRoundCorner(AvatarUtil.getBitmapFromUser(user, false));
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (holderRef.user != user) {
                            return;
                        }
                        holderRef.avatar.setImageBitmap(avatar);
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
        // Page 1 is fetched on a pool thread. On a null result or an error the list and the map
        // stay as they are, and the refresh view and progress dialog are finished.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final Map<User, UserLocation> filteredFriendsMap;
                try {
                    filteredFriendsMap = VidUtil.getNearbyFilteredFriends(1);
                    if (filteredFriendsMap == null) {
                        MainThreadHandler.makeToast("定位失败,请稍后刷新！");
                        if (refreshableView != null) {
                            refreshableView.finishRefreshing();
                        }
                        if (progress != null) {
                            progress.dismiss();
                        }
                        return;
                    }
                } catch (final VidException e) {
                    VidUtil.processException(e);
                    if (refreshableView != null) {
                        refreshableView.finishRefreshing();
                    }
                    if (progress != null) {
                        progress.dismiss();
                    }
                    return;
                }
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list and the map change here, on the main thread, where the list
                        // reads them.
                        mFilteredFriendsMap = filteredFriendsMap;
                        mFriendsList.clear();
                        // Page 1 replaces the list; the order is taken from the map's iteration order.
                        mFriendsList = getOrderedUsers(mFilteredFriendsMap);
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
            final Map<User, UserLocation> newFilteredFriendsMap = VidUtil.getNearbyFilteredFriends(pageIndex);
            // Null while the own position is unknown: nothing is loaded.
            if (newFilteredFriendsMap == null) {
                return isLoaded;
            }
            final List<User> newFilteredFriends = getOrderedUsers(newFilteredFriendsMap);
            // The users new to the list; they join the list on the main thread, where the list
            // reads it.
            final List<User> newUsers = new ArrayList<>();
            for (User user : newFilteredFriends) {
                // Duplicates are matched by uid.
                if (!containsUser(mFriendsList, user.uid) && !containsUser(newUsers, user.uid)) {
                    newUsers.add(user);
                    isLoaded = true;
                }
            }
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFriendsList.addAll(newUsers);
                    //add the new map to the old map
                    if (!newUsers.isEmpty()) {
                        for (User user : newFilteredFriends) {
                            // The map uses its own key equality here, not uid, and only keys not yet
                            // present are added.
                            if (!mFilteredFriendsMap.containsKey(user)) {
                                mFilteredFriendsMap.put(user, newFilteredFriendsMap.get(user));
                            }
                        }
                    }
                    notifyDataSetChanged();
                }
            });
            return isLoaded;
        } catch (VidException e) {
            e.printStackTrace();
        } finally {
            // After an error or a null result as well, the button is ready for the next try.
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadMoreBtn.setEnabled(true);
                    loadMoreBtn.setText("查看更多");
                }
            });
        }
        return isLoaded;

    }

    /**
     * No sorting is done: the keys come out in the map's iteration order. Walking the copied
     * entries backwards and inserting at index 0 keeps that order, e.g. A,B,C gives [C], then
     * [B,C], then [A,B,C].
     */
    private List<User> getOrderedUsers(Map<User, UserLocation> friendsMap) {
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
     * Caches the row's views. user is set by getView, distance by its posted work.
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
