/*
 * Lists friends by uid in a dialog, each row showing avatar, nickname and distance from the
 * current location. Distance is computed synchronously in getView from the MapManager view tagged
 * with the uid, while user info, avatar and roster presence are loaded on ThreadPool and applied
 * back through MainThreadHandler. The uid written to the row's Holder ties each background result
 * to the row that asked for it.
 */
package com.dranenix.mobileloc.ui.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.LocationManager;
import com.dranenix.mobileloc.managers.MapManager;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.GeoUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.inner.XmppUtil;

import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class FindFriendDialogListAdapter extends BaseAdapter {
    private Activity ctx;
    private List<String> friendUids;

    public FindFriendDialogListAdapter(Activity ctx, List<String> friendUids) {
        this.ctx = ctx;
        this.friendUids = friendUids;
    }

    @Override
    public int getCount() {
        return friendUids.size();
    }

    @Override
    public Object getItem(int position) {
        return this.friendUids.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = SysUtil.inflate(R.layout.efence_dialog_list_content);
            holder = new Holder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);

            holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The uid is stored on the holder before the background task starts, so when the row is
        // recycled for another uid the field is overwritten and the earlier task's result is
        // dropped by the check in the posted runnable.
        final String uid = friendUids.get(position);
        final Holder finalHolder = holder;
        finalHolder.uid = uid;

        // User info, avatar and roster presence are fetched on the thread pool; the views are only
        // touched in the posted main-thread runnable, and only while the row still shows this uid.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final User user = AccManager.get().getUserInfo(uid);
                final Bitmap avatar = AvatarUtil.getBitmapFromUser(user, false);
                final Presence presence = XmppManager.get().conn().getRoster().getPresence(XmppUtil.buildJid(uid));
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!uid.equals(finalHolder.uid)) {
                            return;
                        }
                        // Only Presence.Type.available gets the colored avatar; any other presence
                        // type shows a grayscale copy, both with rounded corners.
                        if (presence.getType().equals(Presence.Type.available)) {
                            finalHolder.avatar.setImageBitmap(AvatarUtil.toRoundCorner(avatar));
                        } else {
                            finalHolder.avatar.setImageBitmap(AvatarUtil.toRoundCorner(AvatarUtil.toGrayBitmap(avatar)));
                        }

                        finalHolder.nickname.setText(user.displayName());
                    }
                });

            }
        });
        // Requires MapManager to hold a view tagged with this uid; its loc is measured against
        // LocationManager's current location and the result is passed to formatDistance with true.
        MapManager.CustomView v = MapManager.get(ctx).getViewByTag(uid);
        String distanceStr = GeoUtil.formatDistance(GeoUtil.getDistance(
                (LocationManager.get().getCurLocation()), v.loc), true);
        holder.distance.setText(distanceStr);
        return convertView;
    }

    /**
     * Row view holder; uid is the one field that changes on every bind and is read by the
     * background callback to detect recycling.
     */
    class Holder {
        ImageView avatar;
        TextView nickname;
        TextView distance;
        String uid;
    }
}
