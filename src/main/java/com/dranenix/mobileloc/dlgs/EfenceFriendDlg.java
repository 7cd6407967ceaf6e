/*
 * Lists friend uids in a dialog; tapping one adds that friend's avatar to the fence view's
 * horizontal strip and makes the friend the fence's current uid. A tap is refused with a toast
 * when the uid equals the view's last fence uid. The user lookup and avatar setting run on
 * ThreadPool. Attaching the view and updating the fence are then posted through MainThreadHandler.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.activities.MainActivity;
import com.dranenix.mobileloc.activities.main.EfenceView;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.ui.adapters.FindFriendDialogListAdapter;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.vos.User;

import java.util.List;

public class EfenceFriendDlg extends BaseDialogBuilder {
    private List<String> mFriendUids;
    private EfenceView mEfenceView;

    public EfenceFriendDlg(Activity context, List<String> friendUids,
            EfenceView efenceView) {
        super(context);
        mFriendUids = friendUids;
        mEfenceView = efenceView;
    }

    @Override
    public AlertDialog create() {
        setTitle("添加好友到电子围栏");
        FindFriendDialogListAdapter efenceListAdapter = new FindFriendDialogListAdapter(
                mActivity, mFriendUids);

        setAdapter(efenceListAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the same list the adapter was built from, so the row position maps
                // directly to its uid.
                final String uid = mFriendUids.get(which);
                // The duplicate check compares only against the last fence uid, not every avatar
                // already in the strip.
                if (uid.equals(mEfenceView.getLastEfenceUid())) {
                    MainThreadHandler.makeToast("好友已经添加到了电子围栏！");
                } else {
                    // The ImageView is created here, before the background work, so the pool
                    // thread can set its avatar.
                    final ImageView imgView = new ImageView(mActivity);
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            User user = AccManager.get().getUserInfo(uid);
                            AvatarUtil.setAvatar(user, imgView);
                            MainThreadHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    imgView.setTag(uid);
                                    // The tag carries the uid for the click listener. mActivity
                                    // must be a MainActivity, or this cast throws.
                                    imgView.setOnClickListener((MainActivity) mActivity);
                                    // These are raw pixel values: an 80 by 80 avatar with 10 px
                                    // margins on every side.
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                            80, 80);
                                    layoutParams.setMargins(10, 10, 10, 10);
                                    imgView.setLayoutParams(layoutParams);

                                    mEfenceView.getHScrollView().addView(
                                            imgView);
                                    // The current uid is set before initEfenceRange, which runs
                                    // last.
                                    mEfenceView.setCurEfenceUid(uid);
                                    mEfenceView.initEfenceRange();
                                }
                            });
                        }
                    });
                }
            }
        });
        return super.create();
    }

}
