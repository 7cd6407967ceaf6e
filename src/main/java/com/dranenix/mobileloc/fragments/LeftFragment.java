/*
 * Runs the side menu: it shows the user's avatar and name once the XMPP login finishes and routes
 * menu taps to other activities or to the host's map switch. A looping animation on the avatar
 * marks a login in progress; it starts in onActivityCreated and stops when the connection listener
 * reports success or error, or at once when no login is attempted. Two pieces of state gate avatar
 * taps: a non-null mLoginLoadingAnim means still logging in, and a non-null tag on myStateTxt
 * means a logged-in user is shown. The host must implement OnMapChangeListener, checked in
 * onAttach, and the map items also cast it to MainActivity to close this menu first.
 */
package com.dranenix.mobileloc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.NetUtil;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.activities.AccountSetActivity;
import com.dranenix.mobileloc.activities.FriendsActivity;
import com.dranenix.mobileloc.activities.LogRegActivity;
import com.dranenix.mobileloc.activities.MainActivity;
import com.dranenix.mobileloc.activities.NearbyActivity;
import com.dranenix.mobileloc.activities.SettingsActivity;
import com.dranenix.mobileloc.activities.UsActivity;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.LocationManager;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.listeners.OnConnectionListener;

public class LeftFragment extends Fragment implements View.OnClickListener {

	private ImageView myAvatar;
	private TextView myStateTxt;
	/**
	 * UI updates are posted through MainThreadHandler; onResume also calls onConnected directly to
	 * redraw an already authenticated user.
	 */
	private OnConnectionListener mConnectionListener = new OnConnectionListener.AbsOnConnectionListener() {
		@Override
		public void onConnected() {
			MainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mLoginLoadingAnim != null) {
						mLoginLoadingAnim.stop();
						mLoginLoadingAnim = null;
					}
					User curUser = AccManager.get().getCurUser();
					if (curUser != null && XmppManager.get().isAuthenticated()) {
						myStateTxt.setText(curUser.displayName());
						// Any non-null tag marks the text as showing a logged-in user; onClick
						// reads it to choose between login and account settings.
						myStateTxt.setTag(new Object());
						AvatarUtil.setAvatar(curUser, myAvatar);
					} else {
						// Reached when the callback fires without a current user or an
						// authenticated session; the default avatar is shown and the case is
						// logged.
						myAvatar.setImageResource(R.drawable.default_avatar);
						VLog.e("test", "时序异常！");
					}
				}
			});
		}

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onError(Throwable e) {
			VLog.e("test", "onError:" + e);
			MainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mLoginLoadingAnim != null) {
						mLoginLoadingAnim.stop();
						mLoginLoadingAnim = null;
					}
					// Ending the loading state makes the avatar tappable again; the name text and
					// its tag are left unchanged.
					myAvatar.setImageResource(R.drawable.default_avatar);
				}
			});
		}

		@Override
		public void onNetClose() {
		}
	};
	/**
	 * Created lazily on the first tell-friend tap and reused afterwards; share and close both
	 * dismiss it.
	 */
	private Dialog mTellFriendDialog;
	private LinearLayout mTellFriendLayout;
	private OnMapChangeListener mOnMapChangeListener;
	/**
	 * Non-null only while a login is in progress; each place that stops it also sets it to null.
	 */
	private AnimationDrawable mLoginLoadingAnim;

	public enum MapType {
		MAIN_MAP, TRACE_MAP, E_FENCE_MAP
	}

	public static interface OnMapChangeListener {
		void onMapChange(MapType map);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_left_fragment, container, false);
		myStateTxt = (TextView) view.findViewById(R.id.my_state_txt);
		myAvatar = (ImageView) view.findViewById(R.id.my_avatar);
		myStateTxt.setOnClickListener(this);
		myAvatar.setOnClickListener(this);

		View friends_layout = view.findViewById(R.id.friends);
		View nearby_layout = view.findViewById(R.id.nearby);
		View foot_print_layout = view.findViewById(R.id.foot_print);
		View elec_fens_layout = view.findViewById(R.id.elec_fens);
		View setting_layout = view.findViewById(R.id.setting);
		View tell_friend_layout = view.findViewById(R.id.tell_friend);
		View about_us_layout = view.findViewById(R.id.about_us);
		View main_page = view.findViewById(R.id.main_page);

		friends_layout.setOnClickListener(this);
		nearby_layout.setOnClickListener(this);
		foot_print_layout.setOnClickListener(this);
		elec_fens_layout.setOnClickListener(this);
		setting_layout.setOnClickListener(this);
		tell_friend_layout.setOnClickListener(this);
		about_us_layout.setOnClickListener(this);
		main_page.setOnClickListener(this);

		// The dialog content is inflated with no parent up front so its share and close buttons
		// use this fragment's click handler.
		mTellFriendLayout = (LinearLayout) SysUtil.inflate(R.layout.dialog_tell_friend, null);
		mTellFriendLayout.findViewById(R.id.share).setOnClickListener(this);
		mTellFriendLayout.findViewById(R.id.close).setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The loading drawable is set as the background, so getBackground returns it as the
		// AnimationDrawable to loop.
		myAvatar.setBackgroundResource(R.anim.common_loading);
		mLoginLoadingAnim = (AnimationDrawable) myAvatar.getBackground();
		mLoginLoadingAnim.setOneShot(false);
		mLoginLoadingAnim.start();
		// Listens for login only when the network is up and a saved password exists; otherwise no
		// login is expected, so the animation stops and the default avatar shows.
		if (NetUtil.isNetworkAvailable() && SysUtil.getPref("com.dranenix.extra.PASSWORD") != null) {
			XmppManager.get().addXmppListener(mConnectionListener);//头像 用户名 登入后再显示
		} else {
			if (mLoginLoadingAnim != null) {
				mLoginLoadingAnim.stop();
				mLoginLoadingAnim = null;
			}
			myAvatar.setImageResource(R.drawable.default_avatar);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.share:
				VidUtil.share("您好,我在使用软件 - 手机号定位，感觉非常棒，邀请您一起来使用。软件下载地址:" + Config.URL_LATEST_APK, null);
				mTellFriendDialog.dismiss();
				break;
			case R.id.close:
				mTellFriendDialog.dismiss();
				break;
			case R.id.my_state_txt:
			case R.id.my_avatar:
				// While logging in, taps only show a toast; afterwards a null tag opens login and
				// register, and a set tag opens account settings once the user and session pass
				// their checks.
				if (mLoginLoadingAnim != null) {
					AndrUtil.makeToast("正在登录过程中...");

				} else {
					if (myStateTxt.getTag() == null) {//没有登录
						startActivity(LogRegActivity.class);
					} else {
						if (AccManager.get().getCurUser() == null) {
							AndrUtil.makeToast(R.string.please_login);
							return;
						}
						if (!XmppManager.get().isAuthenticated()) {
							AndrUtil.makeToast("掉线重连中,请稍等...");
							return;
						}
						startActivity(AccountSetActivity.class);
					}
				}
				break;
			case R.id.nearby:
				// Nearby needs a known location; a null location shows a toast and opens nothing.
				Location currentLocation = LocationManager.get().getCurLocation();
				if (currentLocation == null) {
					AndrUtil.makeToast("定位中,请稍等...");
					return;
				} else {
					Intent intent = new Intent(getActivity(), NearbyActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.friends:
				if (AccManager.get().getCurUser() == null) {
					AndrUtil.makeToast(R.string.please_login);
					return;
				}
				if (!XmppManager.get().isAuthenticated()) {
					AndrUtil.makeToast("掉线重连中,请稍等...");
					return;
				}
				startActivity(FriendsActivity.class);
				break;
			case R.id.about_us:
				Intent intent = new Intent(getActivity(), UsActivity.class);
				startActivity(intent);
				break;
			case R.id.tell_friend:
				if (mTellFriendDialog == null) {
					mTellFriendDialog = VidUtil.getBottomDialog(getActivity(), mTellFriendLayout);
				}
				mTellFriendDialog.show();
				break;
			// Footprint and fence share the same user and session checks, then close the menu
			// through MainActivity and ask the host for TRACE_MAP or E_FENCE_MAP.
			case R.id.foot_print:
				if (AccManager.get().getCurUser() == null) {
					AndrUtil.makeToast(R.string.please_login);
					return;
				}
				if (!XmppManager.get().isAuthenticated()) {
					AndrUtil.makeToast("掉线重连中,请稍等...");
					return;
				}
				((MainActivity) (getActivity())).closeLeftFrag();
				mOnMapChangeListener.onMapChange(MapType.TRACE_MAP);
				break;
			case R.id.elec_fens:
				if (AccManager.get().getCurUser() == null) {
					AndrUtil.makeToast(R.string.please_login);
					return;
				}
				if (!XmppManager.get().isAuthenticated()) {
					AndrUtil.makeToast("掉线重连中,请稍等...");
					return;
				}
				((MainActivity) (getActivity())).closeLeftFrag();
				mOnMapChangeListener.onMapChange(MapType.E_FENCE_MAP);
				break;
			case R.id.setting:
				startActivity(SettingsActivity.class);
				break;
			// Returns the host to MAIN_MAP the same way, with no login check.
			case R.id.main_page:
				((MainActivity) (getActivity())).closeLeftFrag();
				mOnMapChangeListener.onMapChange(MapType.MAIN_MAP);
				break;
		}
	}

	/**
	 * Builds an explicit Intent for the class and hands it to the Fragment's own startActivity.
	 */
	private void startActivity(Class<?> c) {
		Intent intent = new Intent(getActivity(), c);
		startActivity(intent);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails with IllegalStateException when the host cannot receive map changes, so the
		// onMapChange calls in onClick can rely on a listener.
		if (!(activity instanceof OnMapChangeListener)) {
			throw new IllegalStateException("LeftFragment所在的Activity必须实现OnMapChangeListener接口");
		}
		mOnMapChangeListener = (OnMapChangeListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to the detached activity.
		mOnMapChangeListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// An authenticated session redraws through onConnected; otherwise the logged-out look is
		// restored only with no user and no running login animation, so a login in progress is not
		// overwritten.
		if (XmppManager.get().isAuthenticated()) {
			mConnectionListener.onConnected();
		} else {
			if(AccManager.get().getCurUser() == null && mLoginLoadingAnim == null){
				myAvatar.setImageResource(R.drawable.default_avatar);
				myStateTxt.setText(R.string.please_login);
				myStateTxt.setTag(null);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Removed here even when onActivityCreated never added it, as happens when no password was
		// saved.
		XmppManager.get().removeXmppListener(mConnectionListener);
		super.onDestroy();
	}

}
