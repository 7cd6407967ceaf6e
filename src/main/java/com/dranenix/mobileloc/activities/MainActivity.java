/*
 * Hosts the main map screen: it starts the background service, shows the map with a widget layer
 * over it, and sends button clicks to MainController, the trace and e-fence views and other
 * screens. LocalLocationListener takes location fixes and profile updates; XmppListener reacts to
 * connection and presence events. Both are registered during onCreate and removed in onDestroy.
 * Once the XMPP session is authenticated, onConnected starts a poll that redraws friend markers
 * every 30 seconds until the connection drops or the screen is destroyed. onMapChange switches the
 * bars and modes between the main, trace and e-fence maps.
 */
package com.dranenix.mobileloc.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.NetUtil;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.DefaultThreadHandler;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.abs.VidBaseSlidingFragmentActivity;
import com.dranenix.mobileloc.activities.main.EfenceView;
import com.dranenix.mobileloc.activities.main.MainController;
import com.dranenix.mobileloc.activities.main.TraceView;
import com.dranenix.mobileloc.dlgs.ShowNetDlg;
import com.dranenix.mobileloc.fragments.LeftFragment;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.AdManager;
import com.dranenix.mobileloc.managers.LocationManager;
import com.dranenix.mobileloc.managers.MapManager;
import com.dranenix.mobileloc.managers.ServiceManager;
import com.dranenix.mobileloc.services.LoginLocateService;
import com.dranenix.mobileloc.task.UpdateTask;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.entities.XmppEnums;
import com.dranenix.xmpp.exts.LocationExt;
import com.dranenix.xmpp.exts.UserExt;
import com.dranenix.xmpp.listeners.OnConnectionListener;
import com.dranenix.xmpp.listeners.OnPepMsgReceivedListener;
import com.dranenix.xmpp.listeners.OnUserStatusListener;

import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class MainActivity extends VidBaseSlidingFragmentActivity implements View.OnClickListener,
		LeftFragment.OnMapChangeListener {
	/**
	 * Request code used when opening EfenceEditActivity; onActivityResult does not check it and
	 * reloads the e-fence for any result.
	 */
	private static final int EFENCE_REQ_CODE = 1;
	private TextView mProfileStateTxt;
	private Dialog mTellFriendDialog;
	/**
	 * Set to false after the first fix, so only that first fix moves the camera and later fixes
	 * just move the user's own marker.
	 */
	private boolean mIsFirstTimeLocate = true;
	private LocationManager mLocManager;
	private LocalLocationListener mLocationListener = new LocalLocationListener();
	private RelativeLayout mFootprintModLayout;
	private RelativeLayout mEfenceModLayout;
	private TextView mSearchBtnTxt;
	private TraceView mTraceView;
	private EfenceView mEfenceView;
	private ImageButton mSatelliteBtn;
	private ImageButton mMapShareBtn;
	private LinearLayout mTellFriendLayout;
	private LeftFragment.MapType mMapType = LeftFragment.MapType.MAIN_MAP;
	private MapManager mMapManager;
	private MainController mMainCtrl;
	private InputMethodManager imm;
	private AutoCompleteTextView mSearchTxt;
	private XmppListener mXmppListener = new XmppListener();
	/**
	 * True only for the first poll after a connect, so that poll asks for all friend locations;
	 * later polls pass false.
	 */
	private boolean mIsGetAllLocation;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The flag passed to startService records whether LoginLocateService was already running
		// when this screen was created.
		if (ServiceManager.isServiceRunning(LoginLocateService.class)) {
			ServiceManager.get().startService(true);
		} else {
			ServiceManager.get().startService(false);
		}
		mMapManager = MapManager.get(this);
		mMainCtrl = MainController.get();
		mMainCtrl.init(this);
		mMainCtrl.initSlidingMenu();
		mLocManager = LocationManager.get();
		// The map view becomes the base content, and main_center_layout is then added over it at
		// full size, so the buttons found by id below sit on top of the map.
		setContentView(mMapManager.getMapView());
		View mapWidgetsView = LayoutInflater.from(this).inflate(R.layout.main_center_layout, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		addContentView(mapWidgetsView, params);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		initViews();
		initListeners();
		// With no network, the profile button is labelled as a login button and a network dialog
		// is shown; the ad and update work runs only when the network is up, on a pool thread so
		// it does not block onCreate.
		if (!NetUtil.isNetworkAvailable()) {
			mProfileStateTxt.setText("登录");
			new ShowNetDlg(this).create().show();
		} else {
			ThreadPool.execute(new Runnable() {
				public void run() {
					AdManager.get().init(MainActivity.this);
					UpdateTask.launchUpdateTask(MainActivity.this, false);
				}
			});
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.title)).setText(R.string.app_name);
		mMapShareBtn = (ImageButton) findViewById(R.id.map_share);

		mSearchBtnTxt = (TextView) findViewById(R.id.search_btn);
		mProfileStateTxt = (TextView) findViewById(R.id.profile_state);
		mFootprintModLayout = (RelativeLayout) findViewById(R.id.trace_bottom_bar);
		mTraceView = new TraceView(this, mFootprintModLayout);
		mEfenceModLayout = (RelativeLayout) findViewById(R.id.efence_bottom_bar);
		mEfenceView = new EfenceView(this, mEfenceModLayout);
		// The tell-friend layout is inflated once here and reused each time the share dialog is
		// shown.
		mTellFriendLayout = (LinearLayout) SysUtil.inflate(R.layout.dialog_tell_friend, null);
		mTellFriendLayout.findViewById(R.id.share).setOnClickListener(this);
		mTellFriendLayout.findViewById(R.id.close).setOnClickListener(this);
	}

	private void initListeners() {
		findViewById(R.id.nav_left).setOnClickListener(this);
		findViewById(R.id.nav_left).setVisibility(View.GONE);
		findViewById(R.id.nearby_friends).setOnClickListener(this);
		findViewById(R.id.map_friends).setOnClickListener(this);
		findViewById(R.id.find).setOnClickListener(this);
		findViewById(R.id.profile).setOnClickListener(this);
		findViewById(R.id.app_wall).setOnClickListener(this);
		findViewById(R.id.f_nav_left).setOnClickListener(this);
		findViewById(R.id.e_nav_left).setOnClickListener(this);
		findViewById(R.id.nav_right).setOnClickListener(this);
		findViewById(R.id.e_nav_right).setOnClickListener(this);

		findViewById(R.id.efence_set).setOnClickListener(this);
		findViewById(R.id.efence_delete).setOnClickListener(this);
		findViewById(R.id.positioning).setOnClickListener(this);
		findViewById(R.id.f_nav_right).setOnClickListener(this);

		mMapShareBtn.setOnClickListener(this);
		mSearchBtnTxt.setOnClickListener(this);
		// Both listeners stay registered until onDestroy removes them.
		mLocManager.addListener(mLocationListener);
		XmppManager.get().addXmppListener(mXmppListener);
	}

	@Override
	public void onClick(View v) {
		// Guard cases return early and skip the tag check at the end; every other click falls
		// through to it.
		int id = v.getId();
		switch (id) {
		case R.id.map_friends: {
			// Opening the friend map needs three things in turn: a logged-in user, an
			// authenticated XMPP session and a current location fix. Each one that is missing
			// gives its own toast.
			User user = AccManager.get().getCurUser();
			if (user == null) {
				AndrUtil.makeToast(R.string.please_login);
				return;
			}
			if (!XmppManager.get().isAuthenticated()) {
				AndrUtil.makeToast("掉线重连中,请稍等...");
				return;
			}
			Location myLoc = mLocManager.getCurLocation();
			if (null == myLoc) {
				AndrUtil.makeToast("定位中,请稍等...");
				return;
			}
			mMainCtrl.showMapFriends();
		}
			break;
		case R.id.nearby_friends:
			if (null == mLocManager.getCurLocation()) {
				AndrUtil.makeToast("搜索中,请稍等...");
				return;
			}
			startActivity(new Intent(this, NearbyActivity.class));
			break;
		case R.id.find:
			startActivity(new Intent(this, SearchFriendActivity.class));
			AdManager.get().showInterstitialAd(this);
			break;
		case R.id.profile:
			// A null tag on the profile text means offline or logged out (onResume clears it and
			// onConnected sets it), so the click opens login or registration instead of account
			// settings.
			if (mProfileStateTxt.getTag() == null) {
				// 登录、注册
				startActivity(new Intent(this, LogRegActivity.class));
				return;
			}
			if (!XmppManager.get().isAuthenticated()) {
				AndrUtil.makeToast("掉线重连中,请稍等...");
				return;
			}
			startActivity(new Intent(this, AccountSetActivity.class));
			break;
		case R.id.app_wall:
			AdManager.get().showAdWall(this);
			break;
		case R.id.share:
			VidUtil.share("您好,我发现这个软件很好，请您下载和我一起使用。软件下载地址:" + Config.URL_LATEST_APK, null);
			// share and close live in mTellFriendLayout, which is only shown through
			// mTellFriendDialog, so the dialog already exists when they are clicked.
			mTellFriendDialog.dismiss();
			break;
		case R.id.close:
			mTellFriendDialog.dismiss();
			break;
		case R.id.e_nav_right:
			mMainCtrl.showEfenceFriend(mEfenceView);
			break;
		case R.id.f_nav_right:
			mProgressDialog = ProgressDialog.show(this, "温馨提示", "正在同步足迹.....");
			mProgressDialog.setCancelable(true);
			// The sync runs on a pool thread, and the success toast goes through MainThreadHandler
			// because this runnable is not on the UI thread.
			ThreadPool.execute(new Runnable() {
				public void run() {
					final boolean syncSuccess = mTraceView.syncTrace();
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						if (syncSuccess) {
							MainThreadHandler.makeToast("足迹同步成功！");
						}
					}
				}
			});
			break;
		case R.id.map_share:
			// The dialog is built on the first share click and reused after that, which is why the
			// share and close cases can dismiss it directly.
			if (mTellFriendDialog == null) {
				mTellFriendDialog = VidUtil.getBottomDialog(this, mTellFriendLayout);
			}
			mTellFriendDialog.show();
			break;
		case R.id.positioning: {
			Location curLoc = mLocManager.getCurLocation();
			if (null == curLoc) {
				AndrUtil.makeToast("定位中,请稍等...");
				return;
			}
			mMapManager.animateTo(null, curLoc);
		}
			break;
		case R.id.efence_set:
			if (mEfenceView.getCurEfenceUid() != null) {
				Intent intent = new Intent(this, EfenceEditActivity.class);
				intent.putExtra("com.dranenix.extra.FRIEND_UID", mEfenceView.getCurEfenceUid());
				startActivityForResult(intent, EFENCE_REQ_CODE);
			} else {
				AndrUtil.makeToast("请先添加好友到电子围栏并选中！");
			}
			break;
		case R.id.efence_delete:
			mMainCtrl.deleteEfence(mEfenceView);
			break;
		case R.id.nav_right:
		// The nav_right button and the search button reach the same search setup. The search bar's
		// own button has the id search_btn, so its clicks come back to this case as well.
		case R.id.search_btn: {
			User user = AccManager.get().getCurUser();
			if (user == null) {
				AndrUtil.makeToast(R.string.please_login);
				return;
			}
			if (!XmppManager.get().isAuthenticated()) {
				AndrUtil.makeToast("掉线重连中,请稍等...");
				return;
			}
			View searchBar = findViewById(R.id.search_bar);
			mSearchTxt = (AutoCompleteTextView) searchBar.findViewById(R.id.search_txt);
			// A threshold of 1 shows suggestions from the first typed character.
			mSearchTxt.setThreshold(1);
			final ImageView clearWordsImg = (ImageView) searchBar.findViewById(R.id.clear_words);
			final TextView searchBtn = (TextView) searchBar.findViewById(R.id.search_btn);

			clearWordsImg.setOnClickListener(this);
			searchBtn.setOnClickListener(this);
			mMainCtrl.handleSearchFriend(id, clearWordsImg, searchBar, mSearchTxt, imm, searchBtn);
		}
			break;
		case R.id.clear_words:
			// mSearchTxt is assigned in the search case, which is also where this button's click
			// listener is attached.
			mSearchTxt.setText("");
			break;
		}
		// A view tagged with a String uid selects that friend for the e-fence. The range is reset
		// only when the uid differs from the last one, so clicking the same friend again keeps its
		// range.
		if (v.getTag() != null) {
			mEfenceView.setCurEfenceUid((String) v.getTag());
			if (!mEfenceView.getCurEfenceUid().equals(mEfenceView.getLastEfenceUid())) {
				mEfenceView.initEfenceRange();
			}
		}
	}

	public void closeLeftFrag() {
		showContent();
	}

	public void openLeftFrag() {
		showMenu();
	}

	/**
	 * Stops the e-fence first in every mode. Each branch then shows its own title and bottom bars
	 * and hides the others, and the trace is left whenever the target is not the trace map. In
	 * e-fence mode the fence is restarted and drawn only if a friend is already selected.
	 */
	@Override
	public void onMapChange(LeftFragment.MapType mapType) {
		mEfenceView.stopEfence();
		if (mapType == LeftFragment.MapType.MAIN_MAP) {
			findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.trace_bottom_bar).setVisibility(View.GONE);
			findViewById(R.id.footprint_title_bar).setVisibility(View.GONE);
			findViewById(R.id.efence_title_bar).setVisibility(View.GONE);
			findViewById(R.id.efence_bottom_bar).setVisibility(View.GONE);
			mTraceView.leaveTraceMap();
		} else if (mapType == LeftFragment.MapType.TRACE_MAP) {
			findViewById(R.id.footprint_title_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.bottom_bar).setVisibility(View.GONE);
			findViewById(R.id.title_bar).setVisibility(View.GONE);
			findViewById(R.id.efence_title_bar).setVisibility(View.GONE);
			findViewById(R.id.efence_bottom_bar).setVisibility(View.GONE);
			mTraceView.init();
		} else if (mapType == LeftFragment.MapType.E_FENCE_MAP) {
			findViewById(R.id.efence_title_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.efence_bottom_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.bottom_bar).setVisibility(View.GONE);
			findViewById(R.id.title_bar).setVisibility(View.GONE);
			findViewById(R.id.trace_bottom_bar).setVisibility(View.GONE);
			findViewById(R.id.footprint_title_bar).setVisibility(View.GONE);
			if (mEfenceView.getCurEfenceUid() != null) {
				mEfenceView.startEfence();
				mEfenceView.drawEfenceCircle();
			}
			mTraceView.leaveTraceMap();
		}
		mMapType = mapType;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads and redraws the e-fence after EfenceEditActivity returns, whether or not the
		// edit was saved.
		mEfenceView.initEfenceData();
		mEfenceView.drawEfenceCircle();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		mMapManager.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapManager.onResume();
		// onConnected does nothing if the session is not authenticated or setup has already run,
		// so calling it on every resume only starts the poll when it is not running yet.
		mXmppListener.onConnected();
		// A missing stored password marks the user as logged out, which sends the next profile
		// click to login.
		if (SysUtil.getPref("com.dranenix.extra.PASSWORD") == null) {
			mProfileStateTxt.setText("登录");
			mProfileStateTxt.setTag(null);
		}
		User user = AccManager.get().getCurUser();
		if (user != null) {
			mXmppListener.onConnected();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The XMPP listener is removed and mPoll is set to null, so the next scheduled poll run
		// sees it is no longer current and stops before the process is killed.
		mLocManager.removeListener(mLocationListener);
		mLocManager.destroy();
		mLocManager = null;
		XmppManager.get().removeXmppListener(mXmppListener);
		mXmppListener.mPoll = null;
		mMapManager.destroy();
		mMapManager = null;
		VLog.i("test", "MainActivity onDestroy");
		AbsVidActivity.killProcess();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is handled by MainController.exit instead of the default finish.
		mMainCtrl.exit(this);
	}

	/**
	 * Receives location fixes from LocationManager, and also PEP messages while it is registered
	 * with XMPP between connect and disconnect.
	 */
	private class LocalLocationListener extends LocationManager.AbsLocationListener implements
			OnPepMsgReceivedListener {
		@Override
		public void onLocationChanged(Location location) {
			VLog.i("test", "onLocationChanged:" + location.getLatitude() + "," + location.getLongitude());
			if (mIsFirstTimeLocate) {
				mMapManager.animateTo(null, location);
				mIsFirstTimeLocate = false;
			}
			// The user's own marker follows every fix. Trace and e-fence updates are sent only
			// while those modes are active.
			mMapManager.refreshMyView(location);
			if (mTraceView.isActive()) {
				mTraceView.updateTrace(location);
			}
			if (mEfenceView.isActive()) {
				mEfenceView.updateEfence(location);
			}
		}

		@Override
		public void onPepMsgReceived(String fromJid, PacketExtension payload) {
			// The uid is the name part of the sender's JID, and map markers are looked up by it.
			String uid = StringUtils.parseName(fromJid);
			if (payload instanceof LocationExt) {
			} else if (payload instanceof UserExt) {
				UserExt userExt = (UserExt) payload;
				String avatarUri = userExt.get("avatarUri");
				String shareLoc = userExt.get("shareLoc");
				VLog.i("test", "修改头像：" + avatarUri);
				VLog.i("test", "位置公开：" + shareLoc);
				// When a friend's avatar changes, their marker is redrawn at the location it
				// already has, so the new picture shows without a new fix.
				if (avatarUri != null) {
					MapManager.CustomView view = mMapManager.getViewByTag(uid);
					if (view != null) {
						mMapManager.refreshFriendView(view.loc);
					}
				}
			}
		}

	}

	/**
	 * Runs setup when the XMPP session comes up and tears it down when the connection drops, and
	 * keeps friend markers in step with presence changes.
	 */
	private class XmppListener extends OnUserStatusListener.AbsOnUserStatusListener implements OnConnectionListener {
		/**
		 * Makes sure the connect setup runs once per connection. onDisconnected resets it so the
		 * next connect runs the setup again.
		 */
		private boolean connectedCalled = false;
		/** The running location poll; a disconnect or the end of the screen stops it. */
		private volatile Runnable mPoll;

		@Override
		public synchronized void onConnected() {
			if (XmppManager.get().isAuthenticated() && !connectedCalled) {
				connectedCalled = true;
				Log.i("test", "连接上了！");
				XmppManager.get().addXmppListener(mLocationListener);
				mLocManager.requestLocation();
				MainThreadHandler.post(new Runnable() {
					public void run() {
						mProfileStateTxt.setText("我的");
						mProfileStateTxt.setTag(new Object()); // 在线标识
					}
				});
				mIsGetAllLocation = true;
				// Each connect stores a new runnable in mPoll. An older runnable, or one left
				// after mPoll is set to null, fails the identity check on its next run and stops
				// posting itself, so only one poll runs at a time.
				DefaultThreadHandler.post(mPoll = new Runnable() {
					@Override
					public void run() {
						if (mPoll != this) {
							return;
						}
						// Example: after connect the first run, at 0 s, passes true and asks for
						// every location; the runs at 30 s, 60 s and later pass false.
						List<Location> locList = mMainCtrl.getAllLocation(mIsGetAllLocation);
						if (locList != null) {
							for (Location loc : locList) {
								mMapManager.refreshFriendView(loc);
							}
						}
						mIsGetAllLocation = false;
						// Posts itself again 30000 ms later, which gives a 30-second poll until
						// mPoll changes.
						DefaultThreadHandler.post(this, 30000L);
					}
				});
			}
		}

		@Override
		public void onDisconnected() {
			// Setting mPoll to null stops the running poll at its next run. Clearing the views
			// removes all friend markers while offline.
			connectedCalled = false;
			mPoll = null;
			Log.i("test", "断开连接！");
			XmppManager.get().removeXmppListener(mLocationListener);
			mMapManager.clearViews();
		}

		@Override
		public void onSameAccount() {
			Log.e("test", "onSameAccount");
		}

		@Override
		public void onPresenceChanged(String jid, XmppEnums.VPresence presence) {
			String uid = StringUtils.parseName(jid);
			MapManager.CustomView view = mMapManager.getViewByTag(uid);
			if (view != null) {
				mMapManager.refreshFriendView(view.loc);
			}
			if (presence != XmppEnums.VPresence.ONLINE) {
				VLog.i("test", uid + "下线");
				mEfenceView.deleteEfenceByUid(uid);
			} else {
				VLog.i("test", uid + "上线");
				Location loc = mMainCtrl.getFriendLocation(uid);
				if (loc != null) {
					mMapManager.refreshFriendView(loc);
				}
			}
		}

		@Override
		public void onReconnected() {
		}

		@Override
		public void onNetClose() {
		}

		@Override
		public void onError(Throwable e) {
			Log.e("test", "onError:" + e);
		}
	}


}
