/*
 * A popup menu for one friend-list target, whose layout and buttons depend on the state string: a
 * group menu to rename a group, a friend menu to rename, move or delete a friend, or a menu to
 * appear online or hidden. The constructor builds and sizes the content and works out where it
 * will sit, and show must follow to display it there. Each click starts its action through
 * dialogs, XMPP calls and the adapter's refreshList, and then closes the popup. The id field names
 * the group or friend that the actions apply to, and a NetStateListener hears presence changes.
 */
package com.dranenix.mobileloc.ui.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.dlgs.BaseDialogBuilder;
import com.dranenix.mobileloc.dlgs.ChooseGroupDlg;
import com.dranenix.mobileloc.dlgs.InputDlg;
import com.dranenix.mobileloc.dlgs.MsgDlg;
import com.dranenix.mobileloc.exeptions.VBadNetException;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.ui.adapters.FriendExpandableListAdapter;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.IXmppManager;
import com.dranenix.xmpp.XmppManager;

import java.io.IOException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class FriendPopView extends PopupWindow implements View.OnClickListener {
    private Activity ctx;
    private FriendExpandableListAdapter adapter;
    private int x;
    private int y;
    /**
     * Group or friend id acted on. onClick shadows it with a local int, so the actions read it as
     * FriendPopView.this.id.
     */
    private String id;
    private NetStateListener onlineListener;

    public FriendPopView(final Activity context, View target, String state, String id, FriendExpandableListAdapter adapter) {
        super(context);
        this.ctx = context;
        this.id = id;
        this.adapter = adapter;
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        View view = null;
        // state must equal one of the PopState names. The match picks the layout, the animation
        // and the buttons that get this as their listener.
        final boolean isGroup = state.equals(PopState.GROUP.name());
        boolean isChild = state.equals(PopState.CHILD.name());
        boolean isOnlineState = state.equals(PopState.NET_STATE.name());
        if (isGroup) {
            view = context.getLayoutInflater().inflate(R.layout.friend_group_popview, null);
        } else if (isChild) {
            view = context.getLayoutInflater().inflate(R.layout.friend_child_popview, null);
        } else if (isOnlineState) {
            view = context.getLayoutInflater().inflate(R.layout.set_online_state, null);
        }

        //set width and height
        setWidth(VidUtil.getViewMeasure(view)[0]);
        setHeight(VidUtil.getViewMeasure(view)[1]);
        setOutsideTouchable(true);
        setContentView(view);
        int[] xy = VidUtil.getAbsolutePosition(target);
        int[] wh = VidUtil.getViewMeasure(target);
        int[] popWh = VidUtil.getViewMeasure(view);
        int yOffset = 10;
        // Centers the popup under the target, 10 below its bottom edge. A target at (100, 300)
        // sized 200 by 50, with a popup 120 wide, gives x = 100 + 100 - 60 = 140 and y = 300 + 50
        // + 10 = 360.
        x = xy[0] + wh[0] / 2 - popWh[0] / 2;
        y = xy[1] + wh[1] + yOffset;
        if (isGroup) {
            setAnimationStyle(R.style.Animations_PopUpMenu_Right);
        } else if (isChild) {
            setAnimationStyle(R.style.Animations_PopUpMenu_Left);
        } else if (isOnlineState) {
            setAnimationStyle(R.style.Animations_PopUpMenu_Center);
        }

        if (isGroup) {
            view.findViewById(R.id.beizhu).setOnClickListener(this);
        } else if (isChild) {
            view.findViewById(R.id.remark_name).setOnClickListener(this);
            view.findViewById(R.id.move_to).setOnClickListener(this);
            view.findViewById(R.id.delete).setOnClickListener(this);
        } else if (isOnlineState) {
            view.findViewById(R.id.state_hide).setOnClickListener(this);
            view.findViewById(R.id.state_online).setOnClickListener(this);
        }

    }

    /** A factory for FriendPopView. */
    public static FriendPopView newInstance(Activity ctx, View target, String state, String id, FriendExpandableListAdapter adapter) {
        return new FriendPopView(ctx, target, state, id, adapter);
    }

    public void show() {
        // The constructor's coordinates are absolute, so with NO_GRAVITY the popup is placed in
        // the window of the root view R.id.whole, which the activity's layout must contain.
        ViewGroup root = (ViewGroup) ctx.findViewById(R.id.whole);
        showAtLocation(root, Gravity.NO_GRAVITY, x, y);
        update();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        final AccManager.IAccManager accMgr = AccManager.get();
        switch (id) {
            case R.id.remark_name:
                final InputDlg remarkInputDlg = new InputDlg(ctx, "修改备注名", "请输入备注名");
                remarkInputDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
                    @Override
                    public void onOK(DialogInterface dlg, Bundle data) {
                        super.onOK(dlg, data);
                        String remarkName = remarkInputDlg.getInputMsg();

                        if (TextUtils.isEmpty(remarkName)) {
                            AndrUtil.makeToast("输入不能为空！");
                        } else {
                            try {
                                // The nickname change goes out through XmppManager, and the list
                                // is refreshed on the main thread one second later. A failed call
                                // is passed to processException as a bad-network error, and no
                                // refresh happens.
                                XmppManager.get().changeNickname(FriendPopView.this.id, remarkName);
                                MainThreadHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.refreshList();
                                    }
                                }, 1000);
                            } catch (IOException e) {
                                VidUtil.processException(new VBadNetException(e));
                            }
                        }
                    }
                });

                remarkInputDlg.show();
                break;
            case R.id.move_to:
                // Moving is left to ChooseGroupDlg, which is given the friend id and the adapter.
                ChooseGroupDlg grChooseDlg = new ChooseGroupDlg(ctx, this.id, adapter);
                grChooseDlg.show();
                break;
            case R.id.delete:
                //delete a friend
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        final User user = AccManager.get().getUserInfo(StringUtils.parseName(FriendPopView.this.id));
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final MsgDlg delDlg = new MsgDlg(ctx, "温馨提示", "您确定要删除此用户 [" + user.displayName() + "] 吗？");
                                delDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
                                    @Override
                                    public void onOK(DialogInterface dlg, Bundle data) {
                                        super.onOK(dlg, data);
                                        // Deletion runs only after the user confirms, through the
                                        // AccManager taken when the click arrived. The list
                                        // refreshes one second later.
                                        accMgr.deleteUser(FriendPopView.this.id);
                                        MainThreadHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.refreshList();
                                            }
                                        }, 1000);
                                    }
                                });
                                delDlg.show();
                            }
                        });
                    }
                });

                break;
            case R.id.beizhu:
                final InputDlg grNameInputDlg = new InputDlg(ctx, "修改组名", "请输入组名");
                grNameInputDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
                    @Override
                    public void onOK(DialogInterface dlg, Bundle data) {
                        super.onOK(dlg, data);
                        String newGroupName = grNameInputDlg.getInputMsg();
                        if (TextUtils.isEmpty(newGroupName)) {
                            AndrUtil.makeToast("输入不能为空！");
                        } else if (FriendPopView.this.id != null) {
                            try {
                                XmppManager.get().changeGroupName(FriendPopView.this.id, newGroupName);

                            } catch (IOException e) {
                                VidUtil.processException(new VBadNetException(e));
                            }
                            adapter.refreshList();
                        }
                    }
                });
                grNameInputDlg.show();
                break;
            case R.id.state_hide:
            case R.id.state_online:
                IXmppManager xmppMgr = XmppManager.get();
                XMPPConnection conn = xmppMgr.conn();
                // One handler serves both buttons. Hidden sends an unavailable presence and online
                // sends an available one on the current XMPP connection. The listener then gets
                // false or true, so setNetStateListener must be called before these buttons are
                // used.
                if (id == R.id.state_hide) {
                    Presence pHide = new Presence(Presence.Type.unavailable);
                    conn.sendPacket(pHide);
                    onlineListener.changeState(false);
                } else if (id == R.id.state_online) {
                    Presence pOnline = new Presence(Presence.Type.available);
                    conn.sendPacket(pOnline);
                    onlineListener.changeState(true);
                }
                break;
            default:
                break;
        }
        // Every branch reaches this line, so the popup closes on any click. The dialogs opened
        // above are built on the activity and stay up.
        dismiss();
    }

    /**
     * Names compared with the state string passed to the constructor.
     */
    public static enum PopState {
        GROUP,
        CHILD,
        NET_STATE
    }

    public void setNetStateListener(NetStateListener listener) {
        onlineListener = listener;
    }

    /**
     * Told the presence just sent: true for online, false for hidden.
     */
    public static interface NetStateListener {
        void changeState(boolean currState);
    }
}
