/*
 * Drives the electronic fence panel: a strip of avatar views tagged with user ids, text fields for
 * name, address, radius and time window, and circle overlays drawn through the shared MapManager.
 * The current uid selects which EfenceInfo from EfenceSetManager each method reads.
 * initEfenceRange selects a user, fills the panel and draws the circle. updateEfence redraws the
 * circle for a new location and raises an alarm when the friend is outside it, and
 * deleteEfenceByUid resets the panel. The radius is stored as progress: progress 15 draws a circle
 * of radius 1500 and shows "1.5 km".
 */
package com.dranenix.mobileloc.activities.main;

import android.annotation.SuppressLint;
import android.location.Location;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.activities.MainActivity;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.EfenceSetManager;
import com.dranenix.mobileloc.managers.LocationManager;
import com.dranenix.mobileloc.managers.MapManager;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.GeoUtil;
import com.dranenix.mobileloc.vos.EfenceInfo;
import com.dranenix.mobileloc.vos.User;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The lint suppression covers the SimpleDateFormat built without an explicit locale.
 */
@SuppressLint("SimpleDateFormat")
public class EfenceView {

	private MainActivity mMainActivity;
	private LinearLayout mHScrollView;
	private RelativeLayout mView;
	private TextView mNicknameTxt;
	private TextView mLocationTxt;
	private TextView mDistanceTxt;
	private TextView mTimeTxt;
	private static final DateFormat EFENCE_DATE_FORMAT = new SimpleDateFormat("yyyy/M/d HH:mm");
	private String mCurEfenceUid;// 当前显示电子围栏者的Uid
	/**
	 * Reported by isActive. It is set from whether a radius exists (progress not -1) and cleared
	 * on expiry, deletion or stopEfence.
	 */
	private boolean mIsEfenceActive = false;
	private MapManager mMapManager;
	private String mLastChosenEfenceUid;// 记录上一次被选中的用户（用于复原其头像）

	public EfenceView(MainActivity activity, RelativeLayout efenceView) {
		this.mMainActivity = activity;
		this.mView = efenceView;
		mMapManager = MapManager.get(activity);
		// Reverse-geocode answers then reach mOnGetGeoCoderResultListener, which writes the
		// address into the location text.
		mMapManager.setOnGetGeoCodeResultListener(mOnGetGeoCoderResultListener);
		mHScrollView = (LinearLayout) mView.findViewById(R.id.avatars);
		mNicknameTxt = (TextView) mView.findViewById(R.id.efence_nickname);
		mLocationTxt = (TextView) mView.findViewById(R.id.efence_location);
		mDistanceTxt = (TextView) mView.findViewById(R.id.efence_distance);
		mTimeTxt = (TextView) mView.findViewById(R.id.efence_time);
	}

	public LinearLayout getHScrollView() {
		return mHScrollView;
	}

	public void setCurEfenceUid(String uid) {
		mCurEfenceUid = uid;
	}

	public String getCurEfenceUid() {
		return this.mCurEfenceUid;
	}

	public String getLastEfenceUid() {
		return this.mLastChosenEfenceUid;
	}

	public boolean isActive() {
		return this.mIsEfenceActive;
	}

	public void startEfence() {
		// As in initEfenceRange: without a radius (progress -1) the fence does not run.
		this.mIsEfenceActive = EfenceSetManager.get().getEfenceUserInfoByUid(mCurEfenceUid).progress != -1;
	}

	public void stopEfence() {
		this.mIsEfenceActive = false;
	}
	
	private MapManager.AbsOnGetGeoCoderResultListener mOnGetGeoCoderResultListener = new MapManager.AbsOnGetGeoCoderResultListener() {
		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			mLocationTxt.setText(result.getAddress());
		}
	};

	public void updateEfence(Location loc) {
		// Because overlays are cleared first, an expired fence leaves the map empty; the new
		// circle is added only in the in-window branch.
		mMapManager.clearOverlays();
		EfenceInfo efenceInfo = EfenceSetManager.get().getEfenceUserInfoByUid(mCurEfenceUid);
		int progress = efenceInfo.progress;
		OverlayOptions efence = GeoUtil.drawCircle(loc, progress * 100);
		double distance = 0;
		// Distance runs from loc to the friend's marker. With no marker it stays 0, which never
		// exceeds a radius from non-negative progress.
		MapManager.CustomView friendView = mMapManager.getViewByTag(mCurEfenceUid);
		if (friendView != null) {
			distance = GeoUtil.getDistance(loc, friendView.loc);
		}
		if (efenceInfo.startTime != null && efenceInfo.endTime != null) {
			Date nowDate = new Date();
			if (nowDate.getTime() > efenceInfo.endTime) {
				AndrUtil.makeToast("电子围栏已过期，请重新设置时间！");
				mIsEfenceActive = false;
			} else {
				// This alarms only after the start time and beyond progress × 100: with progress
				// 15, a distance of 1600 triggers it and 1400 does not.
				if (distance > progress * 100 && nowDate.getTime() > efenceInfo.startTime) {
					// Loading the friend and starting the beep run on a pool thread, while the
					// toast goes through MainThreadHandler.
					ThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							User friend = AccManager.get().getUserInfo(mCurEfenceUid);
							MainThreadHandler.makeToast("警报：好友 [" + friend.displayName() + "] 超出电子围栏！");
							MediaPlayer mediaPlayer = MediaPlayer.create(mMainActivity, R.raw.beep);
							// Each alarm's player is released once its beep has played.
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									mp.release();
								}
							});
							// Failures from prepare are only logged, and start is still called.
							try {
								mediaPlayer.prepare();
							} catch (IllegalStateException e) {
								VLog.e("test", e);
							} catch (IOException e) {
								VLog.e("test", e);
							}
							mediaPlayer.start();
						}

					});
				}
				mMapManager.addOverlay(efence);
				// The address requested here is for loc, the fence centre passed in.
				mMapManager.reverseGeoCode(loc);
			}
		} else {
			AndrUtil.makeToast("请设定电子围栏提醒时间范围！");
		}
	}

	public void deleteEfenceByUid(final String uid) {
		MainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Each avatar must carry a non-null tag, since getTag().equals is called on it.
				// Only the first match is removed, and its fence info is dropped only when an
				// avatar matched.
				for (int i = 0; i < mHScrollView.getChildCount(); i++) {
					View childView = mHScrollView.getChildAt(i);
					if (childView.getTag().equals(uid)) {
						mHScrollView.removeViewAt(i); // 移除头像
						EfenceSetManager.get().removeEfenceUserInfoByUid(uid); // 移除相关信息
						break;
					}
				}
				// This runs inside the posted task, so the reset happens after deleteEfenceByUid
				// returns. Clearing both uids means the next initEfenceRange restores no avatar.
				if (uid.equals(mCurEfenceUid)) { // 将界面回复为最初界面
					mMapManager.clearOverlays();
					mIsEfenceActive = false;
					mNicknameTxt.setText("----");
					mLocationTxt.setText("------");
					mDistanceTxt.setText("-- km");
					mTimeTxt.setText("--:-- - --:--");
					mCurEfenceUid = null;
					mLastChosenEfenceUid = null;
				}
			}
		});
	}

	/**
	 * 初始化电子围栏界面
	 */
	public void initEfenceRange() {
		// Steps run in this order: the name and highlighted avatar load in the background, and the
		// previous avatar is restored. Then the friend's address is requested and the labels are
		// filled. The circle is drawn only when a radius exists.
		mMapManager.clearOverlays();
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				final User clickedUser = AccManager.get().getUserInfo(mCurEfenceUid);
				MainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						mNicknameTxt.setText(clickedUser.displayName());
						for (int i = 0; i < mHScrollView.getChildCount(); i++) {
							ImageView childView = (ImageView) mHScrollView.getChildAt(i);
							if (childView.getTag().equals(mCurEfenceUid)) { // 成功选中用户
								AvatarUtil.setTranslucentAvatar(clickedUser, childView);
							}
						}
					}
				});
			}
		});
		// The avatar chosen last time is put back to its normal look.
		// The uid is taken now: the field is set to the current uid below, before the task runs.
		if (mLastChosenEfenceUid != null) {
			final String lastUid = mLastChosenEfenceUid;
			ThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					final User lastUser = AccManager.get().getUserInfo(lastUid);
					MainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < mHScrollView.getChildCount(); i++) {
								ImageView childView = (ImageView) mHScrollView.getChildAt(i);
								if (childView.getTag().equals(lastUid)) { // 复原上次选中的用户
									AvatarUtil.setAvatar(lastUser, childView);
								}
							}
						}
					});
				}
			});
		}
		// This geocodes the friend's marker location, unlike updateEfence, which geocodes the
		// fence centre. With no marker the address text is left as it was.
		MapManager.CustomView friendView = mMapManager.getViewByTag(mCurEfenceUid);
		if (friendView != null) {
			mMapManager.reverseGeoCode(friendView.loc);
		}
		// 初始化内部显示的电子围栏信息
		initEfenceData();
		// 实时客户端画电子围栏
		EfenceInfo efenceInfo = EfenceSetManager.get().getEfenceUserInfoByUid(mCurEfenceUid);
		if (efenceInfo.progress != -1) {
			mIsEfenceActive = true;
			drawEfenceCircle();
		} else {
			mIsEfenceActive = false;
		}
		// Stored last, so the next call can restore this avatar.
		mLastChosenEfenceUid = mCurEfenceUid;
	}

	// 初始化电子围栏的显示数据
	public void initEfenceData() {
		EfenceInfo efenceInfo = EfenceSetManager.get().getEfenceUserInfoByUid(mCurEfenceUid);
		int progress = efenceInfo.progress;
		Long beginDateTime = efenceInfo.startTime;
		Long endDateTime = efenceInfo.endTime;
		if (progress != -1) {
			// Shows progress in tenths of a kilometre, so progress 15 gives "1.5 km". The active
			// flag is set here but not cleared here.
			mDistanceTxt.setText(progress / 10f + " km");
			mIsEfenceActive = true;
		} else {
			mDistanceTxt.setText("-- km");
		}
		// Both ends must be set to show the window; if either is null, the placeholder is shown.
		if (beginDateTime != null && endDateTime != null) {
			mTimeTxt.setText(EFENCE_DATE_FORMAT.format(new Date(beginDateTime)) + " - "
					+ EFENCE_DATE_FORMAT.format(new Date(endDateTime)));
		} else {
			mTimeTxt.setText("--:-- - --:--");
		}
	}

	/**
	 * 根据设定的属性确定电子围栏的大小,并画出电子围栏(这里电子围栏的中心为自己的当前位置)
	 */
	public void drawEfenceCircle() {
		mMapManager.clearOverlays();
		EfenceInfo efenceInfo = EfenceSetManager.get().getEfenceUserInfoByUid(mCurEfenceUid);
		int progress = efenceInfo.progress;
		// Centred on the device's current location from LocationManager, with radius progress ×
		// 100.
		OverlayOptions efence = GeoUtil.drawCircle(LocationManager.get().getCurLocation(), progress * 100);
		mMapManager.addOverlay(efence);
	}

}
