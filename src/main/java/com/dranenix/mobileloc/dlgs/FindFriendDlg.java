/*
 * Builds a list dialog over the given friend uids. Tapping a row moves the map to that friend's
 * location through MapManager.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dranenix.mobileloc.managers.MapManager;
import com.dranenix.mobileloc.ui.adapters.FindFriendDialogListAdapter;

import java.util.List;

/**
 * 查找我的好友对话框
 */
public class FindFriendDlg extends BaseDialogBuilder {
    private List<String> mFriendUids;

    public FindFriendDlg(Activity context, List<String> friendUids) {
        super(context);
        mFriendUids = friendUids;
    }

    @Override
    public AlertDialog create() {
        setTitle("我的好友(点击后可查看实时位置或聊天)");
        FindFriendDialogListAdapter friendListAdapter = new FindFriendDialogListAdapter(mActivity, mFriendUids);
        setAdapter(friendListAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // The row position indexes mFriendUids directly, so the adapter must list the uids
                // in the same order. MapManager must also hold a view tagged with this uid, since
                // v.loc is read without a check.
                String uid = mFriendUids.get(position);
                MapManager.CustomView v = MapManager.get(mActivity).getViewByTag(uid);
                MapManager.get(mActivity).animateTo(uid, v.loc);
            }
        });
        return super.create();
    }
}
