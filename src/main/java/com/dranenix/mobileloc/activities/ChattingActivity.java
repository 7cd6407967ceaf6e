/*
 * Runs a one-to-one XMPP chat screen. On creation it loads the friend's profile off the main
 * thread, opens a Smack chat whose listener appends incoming records, and fills the list with a
 * page of cached history. Outgoing text, voice and images each go through the XMPP manager's
 * sendMessage, are saved as ChatRecords and are appended to the same list the adapter wraps. The
 * record button's touch handler drives a MediaRecorder, a popup and a 300 ms amplitude meter, and
 * these share the recorder field. A broadcast receiver plays voice clips and opens images, but
 * only for paths that resolve under the sdcard directory, while click, focus and touch handlers
 * keep the keyboard, face, extras and hold-to-talk panels from showing together.
 */
package com.dranenix.mobileloc.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dranenix.acmn.abs.CircleRunnable;
import com.dranenix.acmn.abs.ParamActivity;
import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.dlgs.BaseDialogBuilder;
import com.dranenix.mobileloc.dlgs.ChatRecorderDlg;
import com.dranenix.mobileloc.listeners.ShowMsgNotifListener;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.MapManager;
import com.dranenix.mobileloc.ui.adapters.ChatListAdapter;
import com.dranenix.mobileloc.ui.adapters.FacePageAdapter;
import com.dranenix.mobileloc.ui.adapters.GridViewFaceAdapter;
import com.dranenix.mobileloc.ui.views.DropDownToRefreshListView;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.ChatRecord;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.mobileloc.xmpp.VXmppUtil;
import com.dranenix.xmpp.IXmppManager;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.entities.XmppEnums;
import com.dranenix.xmpp.inner.XmppUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * One-to-one chat with the user whose JID arrives in the "com.dranenix.extra.JID" extra. It handles
 * text, face icons, hold-to-talk voice and images, and pages older history from the local cache.
 * The chat, widgets and receiver are only set up if XMPP is authenticated when the screen is
 * created.
 */
public class ChattingActivity extends ParamActivity implements View.OnClickListener {

    /**
     * Page size for history loads. The first page is offset 0, and each pull-down loads the next
     * 20 after the rows already shown.
     */
    private static final int MAX_HISTORY_RECORD = 20;

    /**
     * Presses shorter than this but longer than INVALID_TOUCH_TIME discard the clip with a toast;
     * at or above it the clip is sent, so 1000 ms is the shortest voice message.
     */
    private static final long MIN_SPEAK_TIME = 1000;
    /**
     * Presses of 400 ms or less count as accidental taps, and the clip is deleted with no message.
     */
    private static final long INVALID_TOUCH_TIME = 400;
    /**
     * Set on ACTION_DOWN and ACTION_UP of the record button. Their difference is the press length
     * that picks the outcome and, divided by 1000, the duration sent with the clip.
     */
    private long mRecordDownTime;
    private long mRecordUpTime;

    /**
     * The talk_label image in the recording popup, looked up again on each press; the mic meter
     * swaps its background by loudness.
     */
    private ImageView mRecordAMView;
    private Button mRecordBtn;
    /**
     * Created on the first press and then reused, so every recording writes to the same path; a
     * clip is deleted after a short press or a cancelled send.
     */
    private File mRecordTempFile;
    /**
     * A new recorder for each press, set to null once stopped or when starting fails; the
     * ACTION_UP branch and the mic meter both do nothing while it is null.
     */
    private MediaRecorder mRecorder;
    /**
     * A single player for incoming voice clips, created in initRecordView and released in
     * onDestroy.
     */
    private MediaPlayer mRecordPlayer;
    /**
     * Popup shown over the chat root while recording; if its voice_del view is visible on release,
     * the clip goes through a confirmation dialog instead of being sent.
     */
    private PopupWindow mRecordWindow;


    private InputMethodManager imm;

    private Button mFaceBtn;
    private Button mSendImgBtn;
    private Button mMoreBtn;
    private Button mVoiceBtn;
    private EditText mContentEditText;
    private Button mSendBtn;
    private ViewPager mPager;
    private LinearLayout mPointLayout;
    /**
     * One GridView per face page, in order; FacePageAdapter pages through them, and one indicator
     * dot is built per entry.
     */
    private List<View> mViewList = new ArrayList<View>();
    /**
     * Extras panel toggled by the more button; it is hidden whenever the keyboard, faces or voice
     * mode take over.
     */
    private View mPlusView;
    /**
     * The text input row, swapped with the hold-to-talk button by the voice button.
     */
    private View mNormalModeView;

    private LinearLayout mPicLayout;
    private DropDownToRefreshListView mChatList;
    private User mFuser;

    /**
     * Stays null when XMPP was not authenticated at creation; onDestroy uses it to decide whether
     * anything must be unregistered.
     */
    private Chat mChat;
    /**
     * The same list instance the adapter wraps. Incoming, sent and history records are added to it
     * in place, each followed by notifyDataSetChanged.
     */
    private List<ChatRecord> mChatContentList;
    private ChatListAdapter mChatListAdapter;
    /**
     * Output path handed to the camera. onActivityResult compresses it and deletes it, or only
     * deletes it when the capture was cancelled.
     */
    private File mTakePicFile;
    /**
     * Bottom sheet with take_pic, choose_from and cancel, built on the first image-button press
     * and reused afterwards.
     */
    private Dialog mPicDialog;

    /**
     * Called on the Smack thread. The record is parsed there; the append, the adapter refresh and
     * the scroll are posted because the list and views may only be touched on the main thread.
     * Messages with neither a body nor the multimedia extension are dropped.
     */
    private MessageListener mMsgReceiveListener = new MessageListener() {

        @Override
        public void processMessage(Chat chat, final Message message) {
            if (message.getBody() != null || message.getExtension("multimedia", "http://www.dranenix.com/multimedia") != null) {// 内容不为空
                final ChatRecord chatRecord = VXmppUtil.parseChatMessage(message);
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mChatContentList.add(chatRecord);
                        mChatListAdapter.notifyDataSetChanged();
                        // Selecting Integer.MAX_VALUE is how every add in this screen scrolls the
                        // list to its newest row.
                        mChatList.setSelection(Integer.MAX_VALUE);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        final Intent intent = getIntent();
        final String jid = intent.getStringExtra("com.dranenix.extra.JID");
        // The local part of the JID is the friend's uid, used for the profile lookup and for both
        // history queries.
        final String uid = StringUtils.parseName(jid);

        // The profile loads on the thread pool, so mFuser is still null for the first moments of
        // the screen; the handlers that read it check for null.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                mFuser = AccManager.get().getUserInfo(uid);
                if (mFuser != null) {
                    // Hands this friend's uid to the notification listener; onDestroy sets it back
                    // to null.
                    ShowMsgNotifListener.getInstance().setCurChatUser(mFuser.uid);

                    // Views may only be touched on the main thread, so the title text is posted.
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView title = (TextView) findViewById(R.id.title);
                            title.setText(mFuser.displayName());
                        }
                    });
                }
                // This runs after mFuser is set, so the friend's own notification can be matched.
                // This first call runs on the pool thread, while onNewIntent calls it on the main
                // thread.
                processNotifIntent(intent);
            }
        });

        // The chat, the list, the adapter, the receiver and every widget listener exist only in
        // this branch; otherwise the layout is shown with none of them.
        if (XmppManager.get().isAuthenticated()) {
            // create chat
            mChat = XmppManager.get().createChat(jid, mMsgReceiveListener);

            initTitle();
            initWidgets();// 普通I/O初始化
            initFaceView();
            initChatList(uid);
            registerBroadcastReceiver();
            initRecordView();
            mChatList.setOnRefreshListener(new DropDownToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // old items load from local sqlite; every row shown, sent and received ones
                    // too, is in the cache, so the shown count is the offset of the older rows.
                    Cursor c = DbCacheHolder.getChatRecordCursor(mChatContentList.size(), MAX_HISTORY_RECORD, uid);
                    List<ChatRecord> records = ChatRecord.fromCursor2List(c);
                    // Older rows go to the front, ahead of the rows already shown.
                    mChatContentList.addAll(0, records);
                    mChatListAdapter.notifyDataSetChanged();
                    // new Handler() binds to the calling thread's looper; the refresh header is
                    // closed one second later.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mChatList.onRefreshComplete();
                        }
                    }, 1000);
                    // Keeps the view on the row that was at the top before the load: with 20 older
                    // rows inserted, the old first row is now at index 20.
                    mChatList.setSelectionFromTop(records.size(), 0);
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Notification taps that reach this running instance are handled the same way as the
        // intent in onCreate.
        processNotifIntent(intent);
    }

    private void processNotifIntent(Intent intent) {
        // Cancels the notification with id 2 and the friend's uid as tag when the intent's JID
        // equals the JID rebuilt from that uid.
        if (mFuser != null && XmppUtil.buildJid(mFuser.uid).equals(intent.getStringExtra("com.dranenix.extra.JID"))) {
            SysUtil.cancelNotification(2, mFuser.uid);
        }
        // user click the notification
        int notifId = intent.getIntExtra("com.dranenix.extra.NOTIF_ID", -1);
        String notifTag = intent.getStringExtra("com.dranenix.extra.NOTIF_TAG");
        // The notification extras are removed after reading, so a later pass over the same intent
        // neither cancels nor redirects again.
        intent.removeExtra("com.dranenix.extra.NOTIF_ID");
        intent.removeExtra("com.dranenix.extra.NOTIF_TAG");

        // Both values must be present; the id defaults to -1, and only positive ids count.
        if (notifId > 0 && notifTag != null) {
            SysUtil.cancelNotification(notifId, notifTag);
            // When the screen is opened from a notification with nobody signed in, the chat is
            // replaced by the introduction screen.
            if (AccManager.get().getCurUser() == null) {
                startActivity(new Intent(this, IntroduceActivity.class));
                finish();
            }
        }
    }

    private void initTitle() {
        ImageButton backBtn = (ImageButton) findViewById(R.id.nav_left);
        backBtn.setImageDrawable(getResources().getDrawable(R.drawable.selector_left_arrow));
        // Both nav buttons route to onClick, which tells them apart by the ids nav_left and
        // nav_right.
        backBtn.setOnClickListener(this);
        ImageButton viewFriendBtn = (ImageButton) findViewById(R.id.nav_right);
        viewFriendBtn.setBackgroundResource(R.drawable.selector_user_profile);
        viewFriendBtn.setOnClickListener(this);
    }

    private void initWidgets() {

        mSendBtn = (Button) findViewById(R.id.send_btn);
        mFaceBtn = (Button) findViewById(R.id.face_btn);
        mVoiceBtn = (Button) findViewById(R.id.voice_btn);
        mMoreBtn = (Button) findViewById(R.id.more_btn);
        mSendImgBtn = (Button) findViewById(R.id.send_img_btn);
        mRecordBtn = (Button) findViewById(R.id.record_btn);
        // The image-source sheet is inflated once here; its three buttons also route to onClick,
        // and the sheet becomes the content of mPicDialog.
        mPicLayout = (LinearLayout) SysUtil.inflate(R.layout.dialog_choose_pic);
        mPicLayout.findViewById(R.id.take_pic).setOnClickListener(this);
        mPicLayout.findViewById(R.id.choose_from).setOnClickListener(this);
        mPicLayout.findViewById(R.id.cancel).setOnClickListener(this);
        mContentEditText = (EditText) findViewById(R.id.content);
        mChatList = (DropDownToRefreshListView) findViewById(R.id.chat_list);
        mPlusView = findViewById(R.id.more_widgets);
        mNormalModeView = findViewById(R.id.normal_mode);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mSendBtn.setOnClickListener(this);
        mFaceBtn.setOnClickListener(this);
        mVoiceBtn.setOnClickListener(this);
        mMoreBtn.setOnClickListener(this);
        mSendImgBtn.setOnClickListener(this);

        mContentEditText.setOnClickListener(this);
        mContentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus brings up the keyboard and closes the face pager, its dots and the
                // extras panel, so only one input panel stays open.
                if (hasFocus) {
                    imm.showSoftInputFromInputMethod(mContentEditText.getWindowToken(), 0);
                    hideView(mPager);
                    hideView(mPointLayout);
                    hideView(mPlusView);
                }
            }
        });
        mContentEditText.addTextChangedListener(new TextWatcher() {
            CharSequence text;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Keeps the sequence passed in before the edit; afterTextChanged reads its length.
                text = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text shows the send button in place of more; an empty field brings more
                // back.
                if (text.length() > 0) {
                    hideView(mMoreBtn);
                    showView(mSendBtn);
                } else {
                    hideView(mSendBtn);
                    showView(mMoreBtn);
                }
            }
        });
        // Rows fill from the bottom, so a short history sits just above the input bar.
        mChatList.setStackFromBottom(true);
        mChatList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideView(mPager);
                hideView(mPointLayout);
                hideView(mPlusView);
                imm.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
                // The more button comes back only when the field is empty; typed text keeps send
                // showing.
                if (TextUtils.isEmpty(mContentEditText.getText().toString())) {
                    hideView(mSendBtn);
                    showView(mMoreBtn);
                }
                // Returning false lets the list still scroll and handle the touch after the panels
                // and keyboard are closed.
                return false;
            }
        });
    }

    private void initFaceView() {
        mPager = (ViewPager) findViewById(R.id.viewpager);
        // The face pager takes 7/24 of the screen height, for example 1920 * 7 / 24 = 560 px.
        int screenHeight = SysUtil.getDisplayMetrics().heightPixels;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                screenHeight * 7 / 24
        );
        mPager.setLayoutParams(layoutParams);

        TypedArray faceIdTypes = getResources().obtainTypedArray(R.array.face_ids);
        int[] faceIds = new int[faceIdTypes.length()];
        for (int i = 0; i < faceIdTypes.length(); ++i) {
            // -1 is the fallback when an entry is not a resource reference.
            faceIds[i] = faceIdTypes.getResourceId(i, -1);
        }
        // Faces are paged in chunks of 17. The page index times 17 below is the start offset of
        // that page's strings, so ids and strings line up page by page.
        List<int[]> intList = VidUtil.splitIntList(faceIds, 17);
        int sum = 0;
        for (int[] pageFaceIds : intList) {
            // Each page gets one extra cell at the end for the delete key, which uses the del
            // drawable.
            int[] includeDelIntFaces = new int[pageFaceIds.length + 1];
            for (int i = 0; i < pageFaceIds.length; ++i) {
                includeDelIntFaces[i] = pageFaceIds[i];
            }
            includeDelIntFaces[pageFaceIds.length] = R.drawable.del;
            String[] faceStrs = getResources().getStringArray(R.array.face_strs);
            String[] pageFaceStrs = VidUtil.getSplitStr(faceStrs, sum++ * 17, pageFaceIds.length);
            String[] includeDelStrFaces = new String[pageFaceStrs.length + 1];
            for (int i = 0; i < pageFaceStrs.length; ++i) {
                includeDelStrFaces[i] = pageFaceStrs[i];
            }
            // A null string marks the delete cell, and the click handler tests for exactly that.
            includeDelStrFaces[pageFaceStrs.length] = null;
            final GridViewFaceAdapter adapter = new GridViewFaceAdapter(this, includeDelIntFaces, includeDelStrFaces);
            GridView gv = new GridView(getApplicationContext());
            gv.setPadding(5, 5, 5, 5);
            // Six columns: with 17 faces plus the delete key, a full page is 18 cells in three
            // rows.
            gv.setNumColumns(6);
            gv.setAdapter(adapter);
            mViewList.add(gv);
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // a null face char is the delete key
                    String faceChar = adapter.getFaceChar(position);
                    if (faceChar == null) {
                        // Feeds a backspace key-down to the field, so it removes text before the
                        // cursor as a hardware delete would.
                        mContentEditText.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    } else {
                        SpannableString ss = new SpannableString(faceChar);
                        Drawable d = getResources().getDrawable((int) adapter.getItemId(position));
                        int screenWidth = SysUtil.getDisplayMetrics().widthPixels;
                        // Face icons are square and one third of a grid column wide: a 1080 px
                        // screen gives 1080 / 6 / 3 = 60 px.
                        d.setBounds(0, 0, screenWidth / 6 / 3, screenWidth / 6 / 3);
                        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                        // The span covers the whole face string, so the field shows the icon while
                        // its text still holds the face characters that get sent.
                        ss.setSpan(span, 0, faceChar.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Inserted at the selection start; when a range is selected, the face goes
                        // in front of it rather than replacing it.
                        mContentEditText.getText().insert(mContentEditText.getSelectionStart(), ss);
                    }
                }
            });
        }

        mPager.setAdapter(new FacePageAdapter(mViewList));
        mPager.setCurrentItem(0);

        mPointLayout = (LinearLayout) findViewById(R.id.points);
        final List<LinearLayout> pointList = new ArrayList<LinearLayout>(mViewList.size());
        for (int i = 0; i < mViewList.size(); i++) {
            ImageView iv = new ImageView(this);
            LinearLayout ly = new LinearLayout(this);
            ly.setLayoutParams(new FrameLayout.LayoutParams(20, 20));
            ly.setPadding(5, 5, 5, 5);
            ly.addView(iv);
            pointList.add(ly);
            // The first dot starts selected to match setCurrentItem(0).
            if (i == 0) {
                iv.setBackgroundResource(R.drawable.point_selected);
            } else {
                iv.setBackgroundResource(R.drawable.point_no_select);
            }
            mPointLayout.addView(ly);
        }

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every dot is reset first, then only the one at the new page position is marked.
                if (pointList != null) {
                    for (int i = 0; i < pointList.size(); i++) {
                        pointList.get(i).getChildAt(0).setBackgroundResource(R.drawable.point_no_select);
                        if (position == i) {
                            pointList.get(i).getChildAt(0).setBackgroundResource(R.drawable.point_selected);
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initChatList(String uid) {
        mChatContentList = new ArrayList<ChatRecord>();
        Cursor c = DbCacheHolder.getChatRecordCursor(0, MAX_HISTORY_RECORD, uid);
        mChatContentList = ChatRecord.fromCursor2List(c);
        // The adapter keeps this list; onRefresh, incoming messages and sends all change it in
        // place, so it must not be reassigned after this line.
        mChatListAdapter = new ChatListAdapter(this, mChatContentList);
        mChatList.setAdapter(mChatListAdapter);
        // Scrolls to the newest row now and once more a second later through the main-thread
        // handler.
        mChatList.setSelection(Integer.MAX_VALUE);
        MainThreadHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mChatList.setSelection(Integer.MAX_VALUE);
            }
        }, 1000);
    }

    private void initRecordView() {
        View view = SysUtil.inflate(R.layout.audio_recorder_ring);
        // Popup sized to its ring layout; it is shown on press and dismissed on release or when
        // starting fails.
        mRecordWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Broadcasts are delivered on the main thread after onCreate returns, so the player exists
        // before the receiver registered just before can use it.
        mRecordPlayer = new MediaPlayer();
        mRecordBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 需要处理图标的显示问题
                float y = event.getY();
                // The popup icons update on every event, before the action switch, so dragging
                // above the button toggles between the mic and delete views.
                if (y < 0) {
                    // 说明y在控件之上
                    int recordBtnHeight = VidUtil.getViewMeasure(mRecordBtn)[1];
                    int touchY = SysUtil.getDisplayMetrics().heightPixels - recordBtnHeight
                            - (int) Math.abs(y);
                    // The four values are used as left, right, top and bottom; a finger inside
                    // them switches the popup to the delete icon.
                    int[] winPositions = VidUtil.getWindowPosition(mRecordWindow.getContentView());
                    float x = event.getX();// 此处的Left
                    // 是Button的
                    // Left
                    if (x > winPositions[0] && x < winPositions[1]
                            && touchY > winPositions[2]
                            && touchY < winPositions[3]) {
                        mRecordWindow.getContentView().findViewById(R.id.voice_view)
                                .setVisibility(View.GONE);
                        mRecordWindow.getContentView().findViewById(R.id.voice_del)
                                .setVisibility(View.VISIBLE);
                    } else {
                        mRecordWindow.getContentView().findViewById(R.id.voice_view)
                                .setVisibility(View.VISIBLE);
                        mRecordWindow.getContentView().findViewById(R.id.voice_del)
                                .setVisibility(View.GONE);
                    }
                } else {
                    // Back on the button: the release sends.
                    mRecordWindow.getContentView().findViewById(R.id.voice_view)
                            .setVisibility(View.VISIBLE);
                    mRecordWindow.getContentView().findViewById(R.id.voice_del)
                            .setVisibility(View.GONE);
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Start of the press; ACTION_UP subtracts it to get the clip length.
                        mRecordDownTime = System.currentTimeMillis();
                        mRecordBtn.setText("松开结束");
                        mRecordBtn.setBackgroundResource(R.drawable.recording_pressed);
                        ViewGroup root = (ViewGroup) findViewById(R.id.chat_root);
                        mRecordWindow.showAtLocation(root, Gravity.CENTER,
                                0, 0);
                        View view = mRecordWindow.getContentView();
                        view.findViewById(R.id.recorder_ring).setVisibility(View.VISIBLE);
                        mRecordAMView = (ImageView) view.findViewById(R.id.talk_label);
                        if (mRecordTempFile == null) {
                            try {
                                mRecordTempFile = File.createTempFile(Config.APK_NAME + "AUDIO", ".amr");
                            } catch (IOException e) {
                                VLog.e("test", e);
                            }
                        }

                        // MIC source and AMR narrowband format; MediaRecorder needs source, then
                        // format, then encoder and output file before prepare().
                        mRecorder = new MediaRecorder();
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                        // Without a temp file prepare() throws, and the catch below resets the button.
                        if (mRecordTempFile != null) {
                            mRecorder.setOutputFile(mRecordTempFile.getAbsolutePath());
                        }
                        try {
                            mRecorder.prepare();
                            long startTime = System.currentTimeMillis();
                            mRecorder.start();
                            // If start() alone took over a second, the press is abandoned and the
                            // recorder released, so the later ACTION_UP finds mRecorder null and
                            // does nothing.
                            if (System.currentTimeMillis() - startTime > 1000) {
                                mRecorder.stop();
                                mRecorder.release();
                                mRecorder = null;
                                mRecordBtn.setText("按住说话");
                                mRecordBtn.setBackgroundResource(R.drawable.recording);
                                if (mRecordWindow != null) {
                                    mRecordWindow.dismiss();
                                }
                            } else {
                                // Otherwise the amplitude meter starts and polls every 300 ms
                                // until release.
                                mUpdateMicStatusTimer.start();
                            }
                        } catch (Throwable t) {
                            VLog.e("test", t);
                            // stop() throws when prepare() or start() failed; release() still runs.
                            try {
                                mRecorder.stop();
                            } catch (RuntimeException e) {
                                VLog.e("test", e);
                            }
                            // Nulling the recorder makes the coming ACTION_UP skip its whole
                            // branch.
                            mRecorder.release();
                            mRecorder = null;
                            mRecordBtn.setText("按住说话");
                            mRecordBtn.setBackgroundResource(R.drawable.recording);
                            if (mRecordWindow != null) {
                                mRecordWindow.dismiss();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a press that actually started recording reaches the outcome checks.
                        if (mRecorder != null) {
                            mRecordUpTime = System.currentTimeMillis();
                            if (mRecorder != null) {
                                mUpdateMicStatusTimer.stop();
                                // stop() can throw when almost no audio was captured; release() is
                                // then tried on its own, so the recorder is freed either way.
                                try {
                                    mRecorder.stop();
                                    mRecorder.release();
                                } catch (RuntimeException e) {
                                    try {
                                        mRecorder.release();
                                    } catch (RuntimeException e1) {
                                        VLog.e("test", e1);
                                    }
                                    VLog.e("test", e);
                                }
                                mRecorder = null;
                            }
                            // The press length picks the outcome: 300 ms deletes silently, 700 ms
                            // deletes with a toast, and 2500 ms sends, or asks first when released
                            // over the delete icon.
                            final long touchTime = (mRecordUpTime - mRecordDownTime);
                            if (touchTime <= INVALID_TOUCH_TIME) {
                                mRecordTempFile.delete();
                            } else if (touchTime < MIN_SPEAK_TIME
                                    && touchTime > INVALID_TOUCH_TIME) {
                                mRecordTempFile.delete();
                                AndrUtil.makeToast("按键时间太短,至少1秒");
                            } else if (mRecordWindow.getContentView()
                                    .findViewById(R.id.voice_del).getVisibility() == View.VISIBLE) {
                                // Released over the delete icon: a dialog decides, with OK sending
                                // the clip and cancel deleting the temp file.
                                ChatRecorderDlg recordDlg = new ChatRecorderDlg(ChattingActivity.this);
                                recordDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
                                    @Override
                                    public void onOK(DialogInterface dlg, Bundle data) {
                                        super.onOK(dlg, data);
                                        sendVoice(touchTime);
                                    }

                                    @Override
                                    public void onCancel(DialogInterface dlg, Bundle data) {
                                        super.onCancel(dlg, data);
                                        mRecordTempFile.delete();
                                    }
                                });
                                recordDlg.show();
                                // The icons go back to the mic, so the next press starts in the
                                // normal state.
                                mRecordWindow.getContentView()
                                        .findViewById(R.id.voice_view)
                                        .setVisibility(View.VISIBLE);
                                mRecordWindow.getContentView()
                                        .findViewById(R.id.voice_del)
                                        .setVisibility(View.GONE);
                            } else {
                                sendVoice(touchTime);
                            }
                            // Button and popup return to idle whatever the outcome was.
                            mRecordBtn.setText("按住说话");
                            mRecordBtn.setBackgroundResource(R.drawable.recording);
                            if (mRecordWindow != null) {
                                mRecordWindow.dismiss();
                            }
                        }
                        break;
                }
                // Consuming every event keeps the move and up events coming to this button.
                return true;
            }
        });
    }

    private void sendVoice(long touchTime) {
        // Whole seconds, truncated: a 2500 ms press is sent as 2.
        int duration = (int) touchTime / 1000;
        IXmppManager xmppMgr = XmppManager.get();
        try {
            // Sent from the shared temp file, which the next press records into again.
            Message message = xmppMgr.sendMessage(mChat, XmppEnums.ChatType.AUDIO, mRecordTempFile, duration);
            ChatRecord chatRecord = VXmppUtil.saveChatRecord(mChat.getParticipant(), message, true);
            mChatContentList.add(chatRecord);
            mChatListAdapter.notifyDataSetChanged();
            mChatList.setSelection(Integer.MAX_VALUE);
        } catch (IOException e) {
            // A failed send only shows a toast; nothing is added to the list.
            AndrUtil.makeToast("连接已经断开");
        }
    }

    private void registerBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        // Voice-play and image-open requests; both carry a path relative to the sdcard directory
        // in com.dranenix.extra.MEDIA_URI.
        myIntentFilter.addAction("com.dranenix.extra.NEW_VOICE_NOTICE");
        myIntentFilter.addAction("com.dranenix.extra.IMAGE_CLICK_NOTICE");
        // 注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * Created when the activity is constructed on the main thread, so the meter's runs, which
     * touch the popup image, execute there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Ticks on mHandler while recording: start() posts the first run, each run samples the
     * recorder and reposts itself, and stop() ends the loop. All three read or write mStopped,
     * hence the synchronized methods.
     */
    private CircleRunnable mUpdateMicStatusTimer = new CircleRunnable() {
        private boolean mStopped = true;

        @Override
        public synchronized void start() {
            mStopped = false;
            mHandler.post(this);
        }

        @Override
        public synchronized void stop() {
            mStopped = true;
            // removeCallbacks drops a queued tick, so no meter update follows a stop.
            mHandler.removeCallbacks(this);
        }

        @Override
        public synchronized void run() {
            // Once the recorder is gone, a tick neither updates nor reposts, which also ends the
            // loop.
            if (mRecorder != null) {
                int vuSize = 0;
                try {
                    // getMaxAmplitude returns 0 to 32767, so this gives 0 to 9; 16384 * 10 / 32768
                    // = 5 picks voice6. If the call throws, the level stays 0.
                    vuSize = mRecorder.getMaxAmplitude() * 10 / 32768;
                } catch (Throwable t) {
                    VLog.w("test", t);
                }
                switch (vuSize) {
                    case 0:
                        mRecordAMView.setBackgroundResource(R.drawable.voice1);
                        break;
                    case 1:
                        mRecordAMView.setBackgroundResource(R.drawable.voice2);
                        break;
                    case 2:
                        mRecordAMView.setBackgroundResource(R.drawable.voice3);
                        break;
                    case 3:
                        mRecordAMView.setBackgroundResource(R.drawable.voice4);
                        break;
                    case 4:
                        mRecordAMView.setBackgroundResource(R.drawable.voice5);
                        break;
                    case 5:
                        mRecordAMView.setBackgroundResource(R.drawable.voice6);
                        break;
                    case 6:
                        mRecordAMView.setBackgroundResource(R.drawable.voice7);
                        break;
                    case 7:
                        mRecordAMView.setBackgroundResource(R.drawable.voice8);
                        break;
                    case 8:
                        mRecordAMView.setBackgroundResource(R.drawable.voice9);
                        break;
                    case 9:
                        mRecordAMView.setBackgroundResource(R.drawable.voice10);
                        break;
                }
                // Next sample in 300 ms.
                if (!mStopped) {
                    mHandler.postDelayed(mUpdateMicStatusTimer, 300);
                }
            }
        }
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions read the same extra, a path relative to the sdcard directory.
            String mediaUri = intent.getExtras().getString("com.dranenix.extra.MEDIA_URI");
            if (action.equals("com.dranenix.extra.NEW_VOICE_NOTICE")) {
                try {
                    File mediaFile = new File(VLib.getSdcardDir(), mediaUri);
                    // Plays only files that resolve inside the sdcard directory; a failure to play
                    // is logged and nothing else happens.
                    if (isInSdcardDir(mediaFile)) {
                        play(mediaFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    VLog.e("test", e);
                }
                // Set on each voice notice; once a clip finishes, the player is reset to idle.
                mRecordPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mRecordPlayer.reset();
                    }
                });
            } else if (action.equals("com.dranenix.extra.IMAGE_CLICK_NOTICE")) {
                File imgFile = new File(VLib.getSdcardDir(), mediaUri);
                // Images whose path resolves outside the sdcard directory are ignored.
                if (!isInSdcardDir(imgFile)) {
                    return;
                }
                Intent viewPhotoIntent = new Intent(ChattingActivity.this,
                        ViewPhotoActivity.class);
                String[] photoPaths = new String[]{imgFile.getAbsolutePath()};
                // Opens a one-photo album at position 0.
                viewPhotoIntent.putExtra("com.dranenix.extra.ALBUM_CURRENT_POSITION", 0);
                viewPhotoIntent.putExtra("com.dranenix.extra.ALBUM_PATHS", photoPaths);
                startActivity(viewPhotoIntent);
            }
        }
    };

    private static boolean isInSdcardDir(File file) {
        try {
            // The canonical form resolves "." and ".." segments and links, so a relative path that
            // climbs out of the directory fails the prefix test.
            String base = new File(VLib.getSdcardDir(), ".").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                // The trailing separator stops a sibling such as /base2/x from matching the prefix
                // /base.
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            VLog.e("test", e);
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    private void play(String url) throws IOException {
        // reset() returns the player to idle, so a new source can be set even while an earlier
        // clip plays; prepare() blocks until the clip is ready.
        mRecordPlayer.reset();
        mRecordPlayer.setDataSource(url);
        mRecordPlayer.prepare();
        mRecordPlayer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.voice_btn:
                // Toggles between hold-to-talk and the text row; entering voice mode also closes
                // the keyboard, faces and extras.
                if (viewIsVisible(mRecordBtn)) {
                    hideView(mRecordBtn);
                    showView(mNormalModeView);
                } else {
                    imm.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
                    hideView(mPager);
                    hideView(mPointLayout);
                    hideView(mPlusView);
                    hideView(mNormalModeView);
                    showView(mRecordBtn);
                }
                break;

            case R.id.face_btn:
                // The face panel and the extras panel exclude each other and the keyboard.
                if (viewIsVisible(mPager)) {
                    hideView(mPager);
                    hideView(mPointLayout);
                } else {
                    imm.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
                    hideView(mPlusView);
                    showView(mPager);
                    showView(mPointLayout);
                }
                break;

            case R.id.content:
                // Tapping a field that already has focus does not fire the focus listener, so the
                // same panel cleanup is repeated here.
                imm.showSoftInputFromInputMethod(mContentEditText.getWindowToken(), 0);
                hideView(mPager);
                hideView(mPointLayout);
                hideView(mPlusView);
                break;

            case R.id.send_btn:
                IXmppManager xmppMgr = XmppManager.get();
                try {
                    // Sends the field's plain text: face spans are dropped, and their face
                    // characters remain.
                    Message msg = xmppMgr.sendMessage(mChat, mContentEditText.getText().toString());
                    ChatRecord chatRecord = VXmppUtil.saveChatRecord(mChat.getParticipant(), msg, true);
                    mChatContentList.add(chatRecord);
                    mChatListAdapter.notifyDataSetChanged();
                    mChatList.setSelection(Integer.MAX_VALUE);
                } catch (IOException e) {
                    AndrUtil.makeToast("连接已经断开");
                }

                // Cleared after either outcome, and the buttons are reset to the empty-field
                // state.
                mContentEditText.setText("");
                hideView(mSendBtn);
                showView(mMoreBtn);
                break;

            case R.id.more_btn:
                if (viewIsVisible(mPlusView)) {
                    hideView(mPlusView);
                } else {
                    imm.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
                    hideView(mPager);
                    hideView(mPointLayout);
                    hideView(mRecordBtn);
                    showView(mNormalModeView);
                    // Focus comes before showing the panel; the focus listener hides mPlusView
                    // when focus arrives, so the reverse order would close the panel at once.
                    mContentEditText.requestFocus();
                    showView(mPlusView);

                }
                break;

            case R.id.take_pic:
                try {
                    Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String photoName = "tmp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    mTakePicFile = new File(VLib.getSdcardDir(), FileStorage.buildCachePath(photoName));
                    // The camera writes the photo to this file; onActivityResult falls back to it
                    // when the result carries no URI.
                    takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakePicFile));
                    // Request code 0 is shared with choose_from; onActivityResult tells the two
                    // apart by whether the result has a data URI.
                    startActivityForResult(takePicIntent, 0);
                } catch (Exception e) {
                    VLog.e("test", e);
                    AndrUtil.makeToast("无法打开相机");
                }
                // The sheet closes whether or not the camera could be started.
                mPicDialog.cancel();
                break;
            case R.id.choose_from:
                // Gallery pick; its result carries the chosen image's URI.
                Intent chooseIntent = new Intent();
                /* 开启Pictures画面Type设定为image */
                chooseIntent.setType("image/*");
                /* 使用Intent.ACTION_GET_CONTENT这个Action */
                chooseIntent.setAction(Intent.ACTION_GET_CONTENT);
                // 取得相片后返回本画面
                startActivityForResult(chooseIntent, 0);
                mPicDialog.cancel();
                break;
            case R.id.cancel:
                mPicDialog.cancel();
                break;
            case R.id.send_img_btn:
                if (mPicDialog == null) {
                    // Built on first use and then reused for later presses.
                    mPicDialog = VidUtil.getBottomDialog(this, mPicLayout);
                }
                mPicDialog.show();
                break;
            case R.id.nav_left:
                // When the map manager does not exist, MainActivity is started before finishing,
                // so leaving the chat lands there.
                if (!MapManager.isInstantiated()) { // not in main-activity
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
                break;
            case R.id.nav_right:
                // The profile screen needs a signed-in user, a live connection and a loaded
                // friend; the first two failures show toasts, while a null mFuser does nothing.
                if (AccManager.get().getCurUser() == null) {
                    AndrUtil.makeToast(R.string.please_login);
                } else if (!XmppManager.get().isAuthenticated()) {
                    AndrUtil.makeToast("掉线重连中,请稍等...");
                } else if (mFuser != null) {
                    Intent intent = new Intent(this, PersonInfoActivity.class);
                    intent.putExtra("com.dranenix.extra.FRIEND_UID", mFuser.uid);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or capture only removes the camera file, if one was made.
        if (resultCode == RESULT_CANCELED) {
            if (mTakePicFile != null && mTakePicFile.exists()) {
                mTakePicFile.delete();
            }
        } else {
            File tmpFile;
            // A URI means a gallery pick; otherwise the result comes from the camera and
            // mTakePicFile holds the photo.
            if (data != null && data.getData() != null) {
                Uri imgUri = data.getData();// 选择相片照片
                String filePath = VidUtil.getFilePath(this, imgUri);
                File albumFile = new File(filePath);
                tmpFile = AvatarUtil.getCompressedImgFile(albumFile);
            } else {
                // The camera original is deleted right after the compressed file is made from it.
                tmpFile = AvatarUtil.getCompressedImgFile(mTakePicFile); // 相机拍摄
                mTakePicFile.delete();
            }
            IXmppManager xmppMgr = XmppManager.get();
            try {
                Message message = xmppMgr.sendMessage(mChat, XmppEnums.ChatType.IMAGE, tmpFile, 0); // duration is only used for voice
                ChatRecord chatRecord = VXmppUtil.saveChatRecord(mChat.getParticipant(), message, true);
                // The compressed temp file is removed once the send and save have finished.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                mChatContentList.add(chatRecord);
                mChatListAdapter.notifyDataSetChanged();
                mChatList.setSelection(Integer.MAX_VALUE);
            } catch (IOException e) {
                VLog.e("test", e);
                AndrUtil.makeToast("创建临时文件错误");
            } catch (IllegalStateException e) {
                AndrUtil.makeToast("连接已经断开");
            }
        }
    }

    private void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    private void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    private boolean viewIsVisible(View v) {
        // Null-safe, unlike showView and hideView; onBackPressed can call it when the panels were
        // never set up.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        // Back closes the face panel first, then the extras panel, and only then leaves the
        // screen.
        if (viewIsVisible(mPager)) {
            hideView(mPager);
            hideView(mPointLayout);
        } else if (viewIsVisible(mPlusView)) {
            hideView(mPlusView);
        } else {
            if (!MapManager.isInstantiated()) { // not in main-activity
                startActivity(new Intent(this, MainActivity.class));
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        if (mFuser != null && AccManager.get().getCurUser() != null) {
            // Calls setAllHaveRead for this friend each time the screen is paused, once the
            // profile is loaded and a user is signed in.
            DbCacheHolder.setAllHaveRead(mFuser.uid);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The chat, receiver and player exist only if onCreate was authenticated, whatever the
        // connection is now. The current chat user set in onCreate is cleared either way.
        if (mChat != null) {
            unregisterReceiver(mBroadcastReceiver);
            mChat.removeMessageListener(mMsgReceiveListener);
            mRecordPlayer.release();
        }
        ShowMsgNotifListener.getInstance().setCurChatUser(null);
        super.onDestroy();
    }
}
