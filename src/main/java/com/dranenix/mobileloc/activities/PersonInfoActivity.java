/*
 * Shows another user's profile, chosen by the uid in the FRIEND_UID extra. onCreate binds the
 * views and starts one background task. That task loads the user through AccManager and posts the
 * profile fields to the main thread. For screens opened from search or nearby lists it also posts
 * an add-or-chat button, then downloads album thumbnails and finally posts the grid adapter.
 * mFriend and mAlbumAdapter are written on that worker and read only by runnables it posts
 * afterwards or by later taps.
 */
package com.dranenix.mobileloc.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.dlgs.BaseDialogBuilder;
import com.dranenix.mobileloc.dlgs.BeFriendDlg;
import com.dranenix.mobileloc.dlgs.SubscriptionDlg;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.ui.adapters.GridViewAlbumAdapter;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.DateUtil;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * 显示个人资料
 */

public class PersonInfoActivity extends AbsVidActivity implements View.OnClickListener {

    /**
     * Set by the background task in onCreate; if AccManager returns null, only an error is logged
     * and no view is filled.
     */
    private User mFriend;
    private ImageView mAvatarImg;
    private TextView mNicknameTxt;
    private TextView mAgeTxt;
    private TextView mGenderTxt;
    private TextView mEmailTxt;
    private TextView mSignatureTxt;

    /**
     * Shown with a loading message while the album loads; hidden by the last runnable the worker
     * posts.
     */
    private TextView mLoadingTxt;

    private ImageView mShareLocImg;

    private GridView mAlbumView;
    /**
     * Built on the worker thread from the fetched album URIs and attached to mAlbumView on the
     * main thread; the item click listener reads it to build the photo arrays.
     */
    private GridViewAlbumAdapter mAlbumAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        //init
        mAlbumView = (GridView) findViewById(R.id.album);
        mAvatarImg = ((ImageView) findViewById(R.id.avatar));
        mNicknameTxt = ((TextView) findViewById(R.id.name));
        mGenderTxt = ((TextView) findViewById(R.id.gender));
        mAgeTxt = ((TextView) findViewById(R.id.age));
        mEmailTxt = ((TextView) findViewById(R.id.email));
        mShareLocImg = ((ImageView) findViewById(R.id.share_loc));
        mSignatureTxt = ((TextView) findViewById(R.id.signature));
        mLoadingTxt = ((TextView) findViewById(R.id.loading));
        // The layout's password-change and logout controls are hidden on this screen.
        findViewById(R.id.change_pwd).setVisibility(View.GONE);
        findViewById(R.id.logout).setVisibility(View.GONE);

        //title
        initTitle();
        //init view properties
        int screenWidth = SysUtil.getDisplayMetrics().widthPixels;
        // The album grid spans the screen width and is half as tall, e.g. a 1080 px wide screen
        // gives a 1080×540 grid.
        mAlbumView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));

        //event
        mAlbumView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PersonInfoActivity.this, ViewPhotoActivity.class);
                // Two parallel arrays, local path from getItem and remote URI from
                // getAlbumPhotoUri, so index i in both is the same photo and the clicked position
                // selects it in ViewPhotoActivity.
                String[] photoPaths = new String[mAlbumAdapter.getCount()];
                String[] photoUris = new String[mAlbumAdapter.getCount()];
                for (int i = 0; i < mAlbumAdapter.getCount(); i++) {
                    photoPaths[i] = (String) mAlbumAdapter.getItem(i);
                    photoUris[i] = mAlbumAdapter.getAlbumPhotoUri(i);

                }
                intent.putExtra("com.dranenix.extra.ALBUM_CURRENT_POSITION", position);
                intent.putExtra("com.dranenix.extra.ALBUM_PATHS", photoPaths);
                intent.putExtra("com.dranenix.extra.ALBUM_URIS", photoUris);
                startActivity(intent);
            }
        });

        mLoadingTxt.setVisibility(View.VISIBLE);
        mLoadingTxt.setText("相册图片加载中...");
        // The user lookup and HTTP calls block, so they run here off the main thread and every
        // view change is posted back through MainThreadHandler.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String fuid = getIntent().getStringExtra("com.dranenix.extra.FRIEND_UID");
                mFriend = AccManager.get().getUserInfo(fuid);

                if (mFriend == null) {
                    VLog.e("test", "some err occur! mFriend is null!!!");
                } else {
                    VLog.i("test", "fuser:" + mFriend.toString());

                    final boolean isFromSearch = getIntent().getBooleanExtra("com.dranenix.extra.IS_SEARCH_FRIEND", false);
                    final boolean isFromNearby = getIntent().getBooleanExtra("com.dranenix.extra.IS_NEARBY_FRIEND", false);

                    // The add button appears only when the caller set the search or nearby extra;
                    // both default to false.
                    if (isFromSearch || isFromNearby) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final Button addFriendBtn = ((Button) findViewById(R.id.add_friend));
                                addFriendBtn.setVisibility(View.VISIBLE);
                                Roster roster = XmppManager.get().conn().getRoster();
                                // A roster entry with subscription type both means mutual
                                // subscription, so the button offers a chat; any other type, or no
                                // entry, offers a friend request. onClick repeats this check when
                                // tapped.
                                if (roster.contains(mFriend.jid) && roster.getEntry(mFriend.jid).getType() == RosterPacket.ItemType.both) {
                                    addFriendBtn.setText("发起会话");
                                } else {
                                    addFriendBtn.setText("添加好友");
                                }
                                addFriendBtn.setOnClickListener(PersonInfoActivity.this);
                            }
                        });
                    }

                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AvatarUtil.setAvatar(mFriend, mAvatarImg);
                            mNicknameTxt.setText(mFriend.displayName());
                            // A null sex counts as male; any value other than "M" shows female.
                            if (mFriend.sex == null || mFriend.sex.equals("M")) {
                                mGenderTxt.setText("男");
                            } else {
                                mGenderTxt.setText("女");
                            }
                            // Age, email and signature are set only when present; otherwise the
                            // layout's own text stays.
                            if (mFriend.birth != null) {
                                mAgeTxt.setText(DateUtil.getAgeByBirthDate(mFriend.birth) + "岁");
                            }
                            if (mFriend.email != null) {
                                mEmailTxt.setText(mFriend.email);
                            }
                            if (mFriend.signature != null) {
                                mSignatureTxt.setText(mFriend.signature);
                            }
                            // Location sharing shows as on unless shareLoc holds something other
                            // than "true"; null counts as on.
                            if (mFriend.shareLoc == null || mFriend.shareLoc.equals("true")) {
                                mShareLocImg.setImageResource(R.drawable.check_on);
                            } else {
                                mShareLocImg.setImageResource(R.drawable.check_off);
                            }
                        }
                    });

                    try {

                        // Requests the friend's album URIs with arguments 0 and 8; a VidException
                        // skips the whole album and goes to VidUtil.processException.
                        List<String> photoUris = HttpManager.get().getAlbumUris(fuid, 0, 8);
                        for (String photoUri : photoUris) {
                            // The file name is the text after the last '/', e.g. a URI ending in
                            // /album/p1.png gives p1.png, from which the local thumbnail path is
                            // derived.
                            String srcPicName = photoUri.substring(photoUri.lastIndexOf("/") + 1);
                            String thumbnailPath = FileStorage.buildThumbnailPath(AvatarUtil.toThumbJpgSuffix(srcPicName));
                            File file = new File(VLib.getSdcardDir(), thumbnailPath);
                            // A thumbnail already on the SD card is reused with no download.
                            if (!file.exists()) {
                                try {
                                    HttpManager.get().getFile(AvatarUtil.toThumbJpgSuffix(photoUri), thumbnailPath);
                                } catch (Throwable ex) {
                                    // If the thumbnail download throws anything, the full image is
                                    // fetched into the cache path instead, unless it is already
                                    // cached; a FileNotFoundException there is only logged.
                                    VLog.e("test", "generate thumbnail err:" + ex);
                                    File srcFile =
                                            new File(VLib.getSdcardDir(), FileStorage.buildCachePath(srcPicName));
                                    if (!srcFile.exists()) {
                                        try {
                                            HttpManager.get().getFile(photoUri, FileStorage.buildCachePath(srcPicName));
                                        } catch (FileNotFoundException e) {
                                            VLog.e("test", e);
                                        }
                                    }
                                }
                            }
                        }
                        // The adapter gets the full URI list whichever downloads succeeded.
                        mAlbumAdapter = new GridViewAlbumAdapter(PersonInfoActivity.this, photoUris, true);
                    } catch (VidException e) {
                        VidUtil.processException(e);
                    }

                    // Posted after the profile runnables, so the grid is filled and the loading
                    // text hidden once the album work ends.
                    MainThreadHandler.post(new Runnable() {
                        public void run() {
                            mAlbumView.setAdapter(mAlbumAdapter);
                            mLoadingTxt.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets up the title bar: the left arrow finishes through onClick and the right button is
     * hidden.
     */
    private void initTitle() {
        ImageButton left = (ImageButton) findViewById(R.id.nav_left);
        left.setImageDrawable(getResources().getDrawable(R.drawable.selector_left_arrow));
        left.setOnClickListener(this);
        findViewById(R.id.nav_right).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("好友资料");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_friend:

                Roster roster = XmppManager.get().conn().getRoster();
                // The roster is read again at tap time, so a friendship that became mutual after
                // the screen loaded opens ChattingActivity with the friend's JID.
                if (roster.contains(mFriend.jid) && roster.getEntry(mFriend.jid).getType() == RosterPacket.ItemType.both) {
                    Intent intent = new Intent(PersonInfoActivity.this, ChattingActivity.class);
                    intent.putExtra("com.dranenix.extra.JID", mFriend.jid);
                    startActivity(intent);
                } else {
                    // When the connection rejects all subscriptions, SubscriptionDlg must be
                    // confirmed first; OK saves the ALLOW_BE_FRIEND preference, switches the mode
                    // to accept_all and only then opens the friend request dialog.
                    if (XmppManager.get().getSubscriptionMode() == Roster.SubscriptionMode.reject_all) {
                        SubscriptionDlg dlg = new SubscriptionDlg(PersonInfoActivity.this);
                        dlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
                            @Override
                            public void onOK(DialogInterface dialog, Bundle data) {
                                super.onOK(dialog, data);
                                SysUtil.savePref("com.dranenix.pref.ALLOW_BE_FRIEND", true);
                                XmppManager.get().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
                                BeFriendDlg addFriendDlg = new BeFriendDlg(PersonInfoActivity.this, mFriend, false);
                                addFriendDlg.show();
                            }
                        });
                        dlg.show();
                    } else {
                        BeFriendDlg addFriendDlg = new BeFriendDlg(PersonInfoActivity.this, mFriend, false);
                        addFriendDlg.show();
                    }
                }
                break;
            case R.id.nav_left:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
