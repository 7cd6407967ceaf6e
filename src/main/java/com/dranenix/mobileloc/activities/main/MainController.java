/*
 * Lazily created singleton helper for the main map screen; init must run with the host activity
 * first, because every later method uses the activity and map manager it stores. It builds the
 * left sliding menu, runs the exit dialog, downloads friend locations through the HTTP manager,
 * opens the friend-search bar and runs searches, snapshots the map for sharing, and drives the
 * e-fence friend and delete dialogs. Several methods read accounts or the network on ThreadPool
 * and post back through MainThreadHandler to build dialogs or adapters on the main thread.
 */
package com.dranenix.mobileloc.activities.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.activities.PersonInfoActivity;
import com.dranenix.mobileloc.dlgs.BaseDialogBuilder;
import com.dranenix.mobileloc.dlgs.EfenceFriendDlg;
import com.dranenix.mobileloc.dlgs.ExitDlg;
import com.dranenix.mobileloc.dlgs.FindFriendDlg;
import com.dranenix.mobileloc.dlgs.MsgDlg;
import com.dranenix.mobileloc.dlgs.SearchResultDlg;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.fragments.LeftFragment;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.AdManager;
import com.dranenix.mobileloc.managers.MapManager;
import com.dranenix.mobileloc.managers.ServiceManager;
import com.dranenix.mobileloc.ui.sliding.BaseSlidingFragmentActivity;
import com.dranenix.mobileloc.ui.sliding.SlidingMenu;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 主页面：功能函数
 *
 */
public class MainController {
    /**
     * Single shared instance, created by the first get() call and then reused.
     */
    private static MainController sInstance;
    /**
     * Host activity stored by init; initSlidingMenu casts it to BaseSlidingFragmentActivity, so
     * for that call it must be one.
     */
    private Activity mContext;
    private MapManager mMapMgr;
    // The search bar's text watcher of its last opening.
    private TextWatcher mSearchWatcher;

    /**
     * Creates the instance on first call only; the new instance holds no activity or map manager
     * until init runs.
     */
    public static MainController get() {
        if (sInstance == null) {
            sInstance = new MainController();
        }

        return sInstance;
    }

    /**
     * Each call replaces the stored activity and map manager, so later methods work against the
     * most recently passed activity.
     */
    public void init(Activity ctx) {
        mContext = ctx;
        mMapMgr = MapManager.get(ctx);
    }

    /**
     * Installs the left behind view, puts a new LeftFragment into its container and configures the
     * menu; widths scale with the screen, e.g. 1080 px wide gives a 27 px shadow and a 135 px
     * behind offset by integer division.
     */
    public SlidingMenu initSlidingMenu() {
        DisplayMetrics metrics = SysUtil.getDisplayMetrics();
        int screenWidth = metrics.widthPixels;

        // 设置左菜单布局
        ((BaseSlidingFragmentActivity) mContext).setBehindContentView(R.layout.main_left_layout);
        FragmentTransaction fragmentTransaction = mContext.getFragmentManager()
                .beginTransaction();
        Fragment leftFragment = new LeftFragment();
        fragmentTransaction.replace(R.id.main_left_fragment, leftFragment);
        fragmentTransaction.commit();

        // 设置滑动属性
        SlidingMenu slidingMenu = ((BaseSlidingFragmentActivity) mContext).getSlidingMenu();
        slidingMenu.setMode(0);
        // 设置阴影宽度
        slidingMenu.setShadowWidth(screenWidth / 40);
        // 设置滑动菜单留下的菜单宽度
        slidingMenu.setBehindOffset(screenWidth / 8);
        // 设置滑动渐变
        slidingMenu.setFadeDegree(0.35f);
        // 设置触摸屏幕的模式
        slidingMenu.setTouchModeAbove(0);

        slidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);

        slidingMenu.setFadeEnabled(true);
        slidingMenu.setBehindScrollScale(0.333f);
        return slidingMenu;
    }

    /**
     * 退出系统
     */
    public void exit(final Activity act) {
        // Only the OK path does any work: it saves both choices, may stop the service, then closes
        // every activity.
        final ExitDlg exitDlg = new ExitDlg(act);
        exitDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
            @Override
            public void onOK(DialogInterface dlg, Bundle data) {
                super.onOK(dlg, data);

                // 退出完全，记住单选按钮的选择项
                boolean willReceiveMsg = exitDlg.isStillReceiveMsg();
                boolean willSendLoc = exitDlg.isStillSendLoc();
                // Both choices are saved before exiting so the dialog can remember them, even
                // though only the receive-message choice is acted on below.
                SysUtil.savePref("com.dranenix.pref.EXIT_BUT_RECEIVE_MSG", willReceiveMsg);
                SysUtil.savePref("com.dranenix.pref.EXIT_BUT_SEND_LOCATION", willSendLoc);

                // 如果不在后台接收消息，就停止后台服务
                if (!willReceiveMsg) {
                    // The background service is stopped only when the user chose not to keep
                    // receiving messages; the send-location choice does not affect it here.
                    ServiceManager.get().stopService();
                }

                // Closing all activities comes last, after the preferences and service are
                // handled.
                AbsVidActivity.exitAll();
            }
        });

        exitDlg.show();
    }

    /**
     * 刷新在图上的所有位置
     *
     * @param isFirstTime 是否首次刷新
     */
    public List<Location> getAllLocation(final boolean isFirstTime) {
        // Returns null when there are no users, when every user is the current one, or when the
        // download fails; otherwise the list from downloadLocation.
        List<Location> locList = null;

        Collection<User> allUser = AccManager.get().getAllUser();
        VLog.i("test", allUser == null ? "null" : "好友数量：" + allUser.size());
        if (allUser != null && allUser.size() != 0) {
            List<String> uids = new ArrayList<String>();

            // 因为自己在数据库里面也是一个联系人，所以还要去掉自己
            for (User user : allUser) {
                // Drops the current user, e.g. users {A, B, me} give uids [A, B]; if there is no
                // current user nothing is added and the method returns null.
                if (AccManager.get().getCurUser() != null && !user.uid.equals(AccManager.get().getCurUser().uid))
                    uids.add(user.uid);
            }
            if (uids.size() == 0)
                return null;

            try {
                // 首次表示需要加载所有位置，而并非表示系统第一次加载map界面而已
                if (isFirstTime) {
                    locList = HttpManager.get().downloadLocation(uids, null);
                } else {
                    locList = HttpManager.get().downloadLocation(uids, 30000);
                }
            } catch (VidException e) {
                // On failure the user sees a toast and locList stays null, so null is returned.
                MainThreadHandler.makeToast("get loc fail:" + e.getMessage());
                VLog.e("test", e);
            }
        }
        return locList;
    }

    /**
     * 获取好友的位置信息
     *
     * @param uid
     */
    public Location getFriendLocation(String uid) {
        // Wraps the single uid in a list and asks for it with a null second argument, the same
        // request shape as a first-time getAllLocation.
        List<String> uids = new ArrayList<String>();
        uids.add(uid);

        Location location = null;
        List<Location> locList = null;
        try {
            locList = HttpManager.get().downloadLocation(uids, null);
        } catch (VidException e) {
            VLog.e("test", e);
        }
        // A failed download leaves locList null, so null is returned; otherwise the first entry is
        // taken.
        if (locList != null)
            location = locList.get(0);
        return location;
    }

    /**
     * 显示要找的好友
     */
    public void showMapFriends() {
        // Runs on a worker thread; the dialog is built afterwards on the main thread through post.
        ThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                Collection<User> allUserList = AccManager.get().getAllUser();

                if (allUserList != null) {

                    final List<String> friendUids = new ArrayList<String>();
                    for (User user : allUserList) {
                        // 从地图上根据tag来获取好友的view
                        MapManager.CustomView view = mMapMgr.getViewByTag(user.uid);
                        if (view != null) {
                            friendUids.add(user.uid);
                        }
                    }

                    // A null user collection gives the no-friends toast below, while an empty or
                    // fully undrawn collection gives this on-map toast instead.
                    if (friendUids.size() == 0) {
                        MainThreadHandler.makeToast("您地图上还没有好友，请到“搜一搜”里添加!");
                        return;
                    }

                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            FindFriendDlg findFriendDlg = new FindFriendDlg(mContext, friendUids);
                            findFriendDlg.show();
                        }
                    });

                } else {
                    MainThreadHandler.makeToast("您还没有好友，请到“搜一搜”里添加!");
                }
            }
        });


    }

    /**
     * 处理搜好友
     *
     * @param id
     * @param clearWordsImg
     * @param searchTxt
     */
    public void handleSearchFriend(final int id, final ImageView clearWordsImg, final View searchBar, final AutoCompleteTextView searchTxt, final InputMethodManager imm, final TextView searchBtnTxt) {
        // The nav_right id opens the search bar; any other id either closes an empty bar or
        // searches the typed text.
        if (id == R.id.nav_right) {
            clearWordsImg.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);
            searchTxt.requestFocus();

            // Suggestions are every user's phone and email gathered off the main thread, then
            // handed to the adapter on the main thread; null values are skipped.
            ThreadPool.execute(new Runnable() {
                public void run() {
                    Collection<User> allUser = AccManager.get().getAllUser();
                    final List<String> list = new ArrayList<String>();
                    if (allUser != null) {
                        for (User user : allUser) {
                            if (user.phone != null)
                                list.add(user.phone);
                            if (user.email != null)
                                list.add(user.email);
                        }
                    }

                    MainThreadHandler.post(new Runnable() {
                        public void run() {
                            ArrayAdapter<?> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, list);
                            searchTxt.setAdapter(adapter);
                        }
                    });
                }
            });

            imm.showSoftInput(searchTxt, 0);

            // This listener is added each time the bar opens, after the one of the last opening
            // is removed.
            searchTxt.removeTextChangedListener(mSearchWatcher);
            // The button text and clear icon follow whether the field has text, e.g. typing "a"
            // shows 搜索 and the icon, and deleting back to empty shows 取消 and hides it.
            searchTxt.addTextChangedListener(mSearchWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        searchBtnTxt.setText("搜索");
                        clearWordsImg.setVisibility(View.VISIBLE);
                    } else {
                        searchBtnTxt.setText("取消");
                        clearWordsImg.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // The keyboard is hidden first on both the cancel and the search path.
            imm.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);

            // Empty text means cancel: the bar is just hidden and no search is run.
            if (TextUtils.isEmpty(searchTxt.getText().toString())) {
                searchBar.setVisibility(View.GONE);
            } else {
                // 验证格式是否正确
                final String searchContent = searchTxt.getText().toString();
                // Text that is neither an email nor a phone number gets a warning and the bar
                // stays open.
                if (!VidUtil.isEmailFormat(searchContent) && !VidUtil.isPhoneNO(searchContent)) {
                    VidUtil.setWarnText(searchTxt, "格式错误!");
                } else {
                    final ProgressDialog progressDialog = ProgressDialog
                            .show(mContext, "友好提示", "正在定位好友...");
                    // Cancelling only closes the dialog; the worker search still runs and its
                    // result is still handled.
                    progressDialog.setCancelable(true);

                    // 执行search操作
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // An empty map means no account; an entry under true holds a uid to
                            // open, and an entry under false holds the value passed to
                            // SearchResultDlg.
                            final Map<Boolean, String> resultMap = VidUtil.search(searchContent);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            if (resultMap.size() == 0) {
                                MainThreadHandler.makeToast("您搜索的账号不存在！");
                                return;
                            } else {
                                // If both keys were present, the true entry wins and the result
                                // dialog is not shown.
                                if (resultMap.containsKey(true)) {
                                    String uid = resultMap.get(true);
                                    // 避免搜索到自己
                                    if (uid.equals(AccManager.get().getCurUser().uid)) {
                                        MainThreadHandler.makeToast("搜索到的是自己！");
                                        return;
                                    }

                                    Intent intent = new Intent(mContext, PersonInfoActivity.class);
                                    intent.putExtra("com.dranenix.extra.IS_SEARCH_FRIEND", true);
                                    intent.putExtra("com.dranenix.extra.FRIEND_UID", uid);
                                    mContext.startActivity(intent);
                                } else {
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new SearchResultDlg(mContext, resultMap
                                                    .get(false)).show();
                                        }
                                    });
                                }
                                // The ad is shown after either found branch, but not after the
                                // not-found or self-match returns.
                                AdManager.get().showInterstitialAd(mContext);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * @param mapType 分享地图
     */
    public void shareMapView(final LeftFragment.MapType mapType) {
        // The progress dialog stays up until the asynchronous snapshot callback has passed the
        // bitmap to share.
        final ProgressDialog progressDialog = ProgressDialog.show(mContext,
                "温馨提示", "正在截图中，请稍等...");
        progressDialog.setCancelable(true);
        mMapMgr.snapshot(new BaiduMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap bm) {
                String whichMap = null;
                if (mapType == LeftFragment.MapType.MAIN_MAP) {
                    whichMap = "主页";
                } else if (mapType == LeftFragment.MapType.TRACE_MAP) {
                    whichMap = "足迹";
                } else if (mapType == LeftFragment.MapType.E_FENCE_MAP) {
                    whichMap = "电子围栏";
                }

                // Share text joins the map label with the latest download URL from Config, and the
                // snapshot bitmap goes with it.
                VidUtil.share("手机号定位-" + whichMap + "分享 [软件下载地址:"
                        + Config.URL_LATEST_APK + "]", bm);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 显示在线好友，方便用户加入到电子围栏中
     */
    public void showEfenceFriend(final EfenceView efenceView) {

        // Runs on the caller's thread, including the XMPP query, and offers only online friends
        // not already in the e-fence view.
        final List<String> efenceFriendUids = new ArrayList<String>();

        List<String> allOnlineUserList = null;
        try {
            // On IOException the list stays null and the method ends without a toast or dialog.
            allOnlineUserList = XmppManager.get().getAllOnlineUser();
        } catch (IOException e) {
            VLog.e("test", e);
        }

        if (allOnlineUserList != null) {
            // 对所有在线好友进行过滤，去掉已添加的电子围栏用户
            for (String userJid : allOnlineUserList) {
                // parseName takes the name part of each JID, which is compared with the tags of
                // the e-fence child views.
                String uid = StringUtils.parseName(userJid);
                // Each uid is added and then removed if any child view carries it as a tag, e.g.
                // online a@h and b@h with a child tagged "b" leave [a].
                efenceFriendUids.add(uid);

                // 如果是电子围栏中的用户也可以跳过
                for (int i = 0; i < efenceView.getHScrollView().getChildCount(); i++) {
                    View childView = efenceView.getHScrollView().getChildAt(i);
                    if (childView.getTag().equals(uid)) {
                        efenceFriendUids.remove(uid);
                    }
                }

            }

            // When every online friend is already in the e-fence, a toast is shown instead of the
            // dialog.
            if (efenceFriendUids.size() == 0) {
                AndrUtil.makeToast("您没有在线好友可以添加！");
                return;
            }

            // 对过滤后的uid列表进行处理
            EfenceFriendDlg efenceDlg = new EfenceFriendDlg(mContext,
                    efenceFriendUids, efenceView);
            efenceDlg.show();
        }
    }

    /**
     * 删除当前电子围栏
     */
    public void deleteEfence(final EfenceView efenceView) {
        String curEfenceUid = efenceView.getCurEfenceUid();
        // Nothing happens when no e-fence is currently selected.
        if (curEfenceUid != null) {
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The display name is looked up on a worker thread, and the confirmation
                    // dialog is then built on the main thread.
                    final String displayName = AccManager.get()
                            .getUserInfo(efenceView.getCurEfenceUid())
                            .displayName();
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MsgDlg delDlg = new MsgDlg(mContext, "温馨提示",
                                    "您确定要删除对 [" + displayName + "] 的电子围栏吗？");
                            delDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
                                @Override
                                public void onOK(DialogInterface dlg, Bundle data) {
                                    super.onOK(dlg, data);
                                    // The uid is read again when OK is pressed rather than reusing
                                    // curEfenceUid, so deletion targets whichever e-fence is
                                    // current at confirmation time.
                                    efenceView.deleteEfenceByUid(efenceView
                                            .getCurEfenceUid());
                                }
                            });
                            delDlg.show();
                        }
                    });
                }
            });
        }
    }
}
