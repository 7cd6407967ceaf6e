/*
 * Builds a dialog that either sends a friend request or answers an incoming one, as chosen by
 * mBeAdded. The user edits a remark name, which starts as the friend's display name, and picks a
 * roster group from a spinner. The spinner's last entry reveals a free-text field for a new group
 * name. On OK, the request mode calls addFriend with the nick and an optional group. The answer
 * mode accepts the request, then posts the nickname change and, when needed, the group move to
 * DefaultThreadHandler with a 5000 ms delay. Cancel rejects the request only in answer mode.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.async.DefaultThreadHandler;
import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.exeptions.VBadNetException;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.IXmppManager;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.inner.XmppUtil;

import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;

public class BeFriendDlg extends BaseDialogBuilder {
    private User mFriend;
    private View mDialogView;
    private EditText mDialogRemarkName;
    /**
     * Set from the spinner when a real group is picked, or from the new-group field on OK. An
     * empty value is turned into null, meaning no group.
     */
    private String mGroupName;
    /**
     * True when answering a request the friend sent, false when this user is sending one.
     */
    private boolean mBeAdded;

    public BeFriendDlg(Activity context, User friend, boolean beAdded) {
        super(context);
        mFriend = friend;
        mBeAdded = beAdded;
    }

    @Override
    public AlertDialog create() {
        setTitle("添加好友");
        setBtnName(DialogInterface.BUTTON_POSITIVE, R.string.add_btn, DialogInterface.BUTTON_NEGATIVE, R.string.cancel_btn);

        mDialogView = LayoutInflater.from(mActivity).inflate(R.layout.add_friend_dialog, null);
        setView(mDialogView);

        mDialogRemarkName = (EditText) mDialogView.findViewById(R.id.remark_name);
        final EditText dialogNewGroupName = (EditText) mDialogView.findViewById(R.id.new_group);
        final Spinner spinner = (Spinner) mDialogView.findViewById(R.id.group);
        final List<String> groups = XmppManager.get().getGroups();
        // Appended last, so the listener below can spot it by comparing the position with
        // groups.size() - 1.
        groups.add("添加新分组");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(VLib.app(), R.layout.custom_drop_down_item, groups);
        adapter.setDropDownViewResource(R.layout.custom_drop_down_item);
        spinner.setAdapter(adapter);

        mDialogRemarkName.setText(mFriend.displayName());

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the appended entry only shows the text field and leaves mGroupName
                // alone, so onOK must read the field itself.
                if (position == groups.size() - 1) {
                    dialogNewGroupName.setVisibility(View.VISIBLE);
                } else {
                    dialogNewGroupName.setVisibility(View.GONE);
                    mGroupName = spinner.getSelectedItem().toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        DialogClickListener dlgClickListener = new DialogClickListener() {
            @Override
            public void onOK(DialogInterface dlg, Bundle data) {
                try {
                    super.onOK(dlg, data);
                    String remarkName = mDialogRemarkName.getText().toString();
                    // A remark name the user cleared falls back to the friend's display name, so a
                    // nick is always sent.
                    if (TextUtils.isEmpty(remarkName)) {
                        remarkName = mFriend.displayName();
                    }
                    final String nick = remarkName;
                    // While the new-group field is visible, its text replaces whatever group the
                    // spinner set earlier.
                    if (dialogNewGroupName.getVisibility() == View.VISIBLE) {
                        mGroupName = dialogNewGroupName.getText().toString();
                    }
                    // An empty name becomes null, so the branch below sends no group array instead
                    // of an array holding an empty string.
                    if (TextUtils.isEmpty(mGroupName)) {
                        mGroupName = null;
                    }
                    if (!mBeAdded) {
                        //添加对方为好友
                        final IXmppManager xmppMgr = XmppManager.get();
                        final String jid = XmppUtil.buildJid(mFriend.uid);
                        try {
                            if (mGroupName == null) {
                                xmppMgr.addFriend(jid, nick, null);
                            } else {
                                xmppMgr.addFriend(jid, nick, new String[]{mGroupName});
                            }
                            AndrUtil.makeToast("已发送添加好友请求，请等待对方同意");
                        } catch (IOException e1) {
                            VidUtil.processException(new VBadNetException());
                        }
                    } else {
                        final String jid = XmppUtil.buildJid(mFriend.uid);
                        final IXmppManager xmppMgr = XmppManager.get();

                        // The request is accepted first, and the nickname change is posted 5000 ms
                        // later rather than called here.
                        xmppMgr.acceptFriendRequest(jid);
                        DefaultThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    xmppMgr.changeNickname(jid, nick);
                                } catch (IOException e) {
                                    VidUtil.processException(e);
                                }
                            }
                        }, 5000);
                        if (!CommUtil.isEmpty(mGroupName)) {
                            RosterEntry entry = xmppMgr.conn().getRoster().getEntry(jid);
                            // If the roster already holds the entry, the group move runs at once.
                            // Otherwise it is posted again with the same 5000 ms delay.
                            if (entry != null) {
                                XmppManager.get().moveToGroup(jid, mGroupName);
                            } else {
                                //有延迟
                                DefaultThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            XmppManager.get().moveToGroup(jid, mGroupName);
                                        } catch (IOException e) {
                                            VidUtil.processException(new VBadNetException());
                                        }
                                    }
                                }, 5000);
                            }
                        }
                    }
                } catch (IOException e1) {
                    VidUtil.processException(new VBadNetException(e1));
                }
            }

            @Override
            public void onCancel(DialogInterface dlg, Bundle data) {
                try {
                    super.onCancel(dlg, data);
                    // Cancelling only matters when answering: it rejects the friend's request. In
                    // request mode nothing is sent.
                    if (mBeAdded) {
                        XmppManager.get().rejectFriendRequest(XmppUtil.buildJid(mFriend.uid));
                    }
                } catch (Throwable e) {
                    VidUtil.processException(new VBadNetException(e));
                }
            }
        };

        // The listener must be set before super.create() so the built dialog's buttons reach it.
        setOnClickListener(dlgClickListener);

        return super.create();
    }


}
