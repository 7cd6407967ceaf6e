/*
 * Shows and edits the current user's account settings: avatar, nickname, gender, birthday, email,
 * signature, address, location sharing, the friend-request preference and a photo album grid.
 * onCreate fills the views from the User held by the account manager and starts initAlbum, which
 * fetches album URIs and missing thumbnails on a pool thread, then posts a fresh adapter to the
 * main thread. Text fields are edited through input dialogs and sent with setUserInfo on a pool
 * thread, while gender, location sharing and birthday change their view at once. Photo flows use
 * three request codes; onActivityResult compresses and uploads album photos, or sends avatar
 * images to a 128x128 crop whose bitmap is uploaded as the new avatar.
 */
package com.dranenix.mobileloc.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.dlgs.AlbumPicChooseDlg;
import com.dranenix.mobileloc.dlgs.AlbumPicHandleDlg;
import com.dranenix.mobileloc.dlgs.BaseDialogBuilder;
import com.dranenix.mobileloc.dlgs.BirthdaySetDlg;
import com.dranenix.mobileloc.dlgs.InputDlg;
import com.dranenix.mobileloc.dlgs.MsgDlg;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.ServiceManager;
import com.dranenix.mobileloc.ui.adapters.GridViewAlbumAdapter;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.DateUtil;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.Roster;

/**
 * 帐户设置Activity
 * 
 */
public class AccountSetActivity extends AbsVidActivity implements View.OnClickListener {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; ALBUM_PHOTO is also
	 * handed to AlbumPicChooseDlg, whose take-pic file is read under the ALBUM_PHOTO case.
	 */
	private static final int ALBUM_PHOTO = 1; // 相册照片标志
	private static final int AVATAR_PHOTO = 2; // 头像标志
	private static final int PHOTO_RESULT = 3; // 结果标志
	/** 头像裁剪尺寸 */
	private static final int PHOTO_ZOOM_DIMENSION = 128;
	/** 结果图片质量 */
	private static final int RESULT_IMG_QUALITY = 60;
	/**　出生日期格式化器　*/
	@SuppressLint("SimpleDateFormat")
	private static final DateFormat BIRTH_DATE_FORMAT = new SimpleDateFormat("yyyy年M月d日");

	/**
	 * Avatar source sheet with take_pic, choose_from and cancel buttons; inflated once in onCreate
	 * and wrapped by mPicDialog on first use.
	 */
	private LinearLayout mPicLayout;
	private ImageView mAvatarImg;
	private ImageView mShareLocImg;
	private ImageView mAllowBeFriendImg;

	private TextView mNameTxt;
	private TextView mGenderTxt;
	private TextView mBirthTxt;
	private TextView mEmailTxt;
	private TextView mSignatureTxt;
	private TextView mAddressTxt;

	private GridView mAlbumView;
	private Dialog mPicDialog;
	/**
	 * Camera output file for a new avatar, set in the take_pic case; read when the camera returns
	 * without data, and deleted on cancel or once the crop result arrives.
	 */
	private File mAvatarPicFile;

	/**
	 * Replaced as a whole by each initAlbum run on a pool thread; onActivityResult appends names
	 * of newly compressed local photos so the grid shows them before the upload finishes.
	 */
	private List<String> mPhotoUris;
	private GridViewAlbumAdapter mAlbumAdapter;
	/**
	 * Compressed album photos made in this activity; deleted in onBackPressed.
	 */
	private List<File> mTmpFileList = new ArrayList<File>();
	/**
	 * Last album picker dialog opened from the add button; its take-pic file is read on a camera
	 * result and deleted on cancel.
	 */
	private AlbumPicChooseDlg mChoosePicDlg;
	private TextView mLoadingTxt;
	private AccManager.IAccManager mAccMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		initTitle();

		findViewById(R.id.avatar_set).setOnClickListener(this);
		findViewById(R.id.name_set).setOnClickListener(this);
		findViewById(R.id.gender_set).setOnClickListener(this);
		findViewById(R.id.birth_set).setOnClickListener(this);
		findViewById(R.id.email_set).setOnClickListener(this);
		findViewById(R.id.share_loc_set).setOnClickListener(this);
		findViewById(R.id.defend_disturb_set).setOnClickListener(this);
		findViewById(R.id.signature_set).setOnClickListener(this);
		findViewById(R.id.address_set).setOnClickListener(this);
		findViewById(R.id.change_pwd).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);

		mAlbumView = (GridView) findViewById(R.id.album);
		mAvatarImg = (ImageView) findViewById(R.id.avatar);
		mShareLocImg = (ImageView) findViewById(R.id.share_loc);
		mAllowBeFriendImg = (ImageView) findViewById(R.id.allow_be_friend);

		mNameTxt = (TextView) findViewById(R.id.name);
		mGenderTxt = (TextView) findViewById(R.id.gender);
		mBirthTxt = (TextView) findViewById(R.id.birthday);
		mEmailTxt = (TextView) findViewById(R.id.email);
		mSignatureTxt = (TextView) findViewById(R.id.signature);
		mAddressTxt = (TextView) findViewById(R.id.address);
		mLoadingTxt = (TextView) findViewById(R.id.loading);

		// The grid spans the screen width at half that height, e.g. a 1080-pixel-wide screen gives
		// a 1080x540 grid.
		int screenWidth = SysUtil.getDisplayMetrics().widthPixels;
		mAlbumView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));

		mPicLayout = (LinearLayout) SysUtil.inflate(R.layout.dialog_choose_pic);
		mPicLayout.findViewById(R.id.take_pic).setOnClickListener(this);
		mPicLayout.findViewById(R.id.choose_from).setOnClickListener(this);
		mPicLayout.findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.change_pwd).setOnClickListener(this);

		// 初始化用户信息
		mAccMgr = AccManager.get();
		// Each text view below is set only when its User field is non-null, so otherwise the
		// layout's own text stays.
		User curUser = mAccMgr.getCurUser();
		// 设置相册
		initAlbum();
		// 设置头像
		VLog.i("test", curUser.toString());
		AvatarUtil.setAvatar(curUser, mAvatarImg);
		// 设置位置分享
		if (null != curUser.shareLoc) {
			// shareLoc is kept as a string; only exactly "true" shows the checked icon, and null
			// leaves the layout's default image.
			mShareLocImg.setImageResource(curUser.shareLoc.equals("true") ? R.drawable.check_on
					: R.drawable.check_off);
		}
		// 设置允许被添加为好友
		boolean allowBeFriend = SysUtil.getBooleanPref("com.dranenix.pref.ALLOW_BE_FRIEND", true);
		// The friend-request setting is a local preference that counts as true when it was never
		// saved.
		if (allowBeFriend) {
			mAllowBeFriendImg.setImageResource(R.drawable.check_on);
		} else {
			mAllowBeFriendImg.setImageResource(R.drawable.check_off);
		}
		// 设置帐户信息：昵称、性别、生日、邮箱、地址、签名
		if (null != curUser.nick) {
			mNameTxt.setText(curUser.nick);
		}
		if (null != curUser.sex) {
			// "M" shows 男; any other non-null value shows 女.
			mGenderTxt.setText(curUser.sex.equals("M") ? "男" : "女");
		}
		if (null != curUser.birth) {
			mBirthTxt.setText(BIRTH_DATE_FORMAT.format(curUser.birth));
		}
		if (null != curUser.email) {
			mEmailTxt.setText(curUser.email);
		}
		if (null != curUser.signature) {
			mSignatureTxt.setText(curUser.signature);
		}
		if (null != curUser.address) {
			mAddressTxt.setText(curUser.address);
		}

		// 相册事件监听
		mAlbumView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 浏览相册大图
				if (null == view.getTag()) {
					// An untagged item view is a photo, a tagged one is the add button. The viewer
					// gets every adapter item's path and URI plus the tapped position.
					Intent viewPhotoIntent = new Intent(AccountSetActivity.this,
							ViewPhotoActivity.class);
					int albumSum = mAlbumAdapter.getCount();
					String[] photoPaths = new String[albumSum];
					String[] photoUris = new String[albumSum];
					for (int i = 0; i < albumSum; i++) {
						photoPaths[i] = (String) mAlbumAdapter.getItem(i);
						photoUris[i] = mAlbumAdapter.getAlbumPhotoUri(i);
					}
					// 去掉添加按钮图片
					if (null == photoPaths[albumSum - 1]) {
						photoPaths = VidUtil.getSplitStr(photoPaths, 0, albumSum - 1);
						photoUris = VidUtil.getSplitStr(photoUris, 0, albumSum - 1);
					}
					viewPhotoIntent.putExtra("com.dranenix.extra.ALBUM_CURRENT_POSITION", position);
					viewPhotoIntent.putExtra("com.dranenix.extra.ALBUM_PATHS", photoPaths);
					viewPhotoIntent.putExtra("com.dranenix.extra.ALBUM_URIS", photoUris);
					startActivity(viewPhotoIntent);
				} else { // 添加按钮
					// The add button needs a current user and an authenticated XMPP connection,
					// the same guard onClick applies.
					if (AccManager.get().getCurUser() == null) {
						AndrUtil.makeToast(R.string.please_login);
						return;
					}
					if (!XmppManager.get().isAuthenticated()) {
						AndrUtil.makeToast("掉线重连中,请稍等...");
						return;
					}

					mChoosePicDlg = new AlbumPicChooseDlg(AccountSetActivity.this, ALBUM_PHOTO);
					mChoosePicDlg.show();
				}
			}

		});

		// 相册长按事件监听
		mAlbumView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only photo items open AlbumPicHandleDlg for that position; returning true
				// consumes the long press, while the add button returns false.
				if (null == view.getTag()) {
					if (AccManager.get().getCurUser() == null) {
						AndrUtil.makeToast(R.string.please_login);
						return false;
					}
					if (!XmppManager.get().isAuthenticated()) {
						AndrUtil.makeToast("掉线重连中,请稍等...");
						return false;
					}
					AlbumPicHandleDlg picHandleDlg = new AlbumPicHandleDlg(AccountSetActivity.this,
							mAlbumAdapter, position);
					picHandleDlg.show();
					return true;
				}
				return false;
			}
		});

		// The loading text stays until initAlbum's posted runnable hides it.
		mLoadingTxt.setVisibility(View.VISIBLE);
		mLoadingTxt.setText("相册图片加载中...");
	}

	public void initAlbum() {
		// Network and file work runs on ThreadPool; only the adapter swap at the end is posted
		// back to the main thread.
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Requests album URIs for the current uid with the arguments 0 and 8.
					mPhotoUris = HttpManager.get().getAlbumUris(mAccMgr.getCurUser().uid, 0, 8);
					for (String photoUri : mPhotoUris) {
						// The file name is the part after the last slash, e.g. ".../abc.png" gives
						// "abc.png", which is then turned into a thumbnail name and path.
						String srcPicName = photoUri.substring(photoUri.lastIndexOf("/") + 1);
						String thumbnailPath = FileStorage.buildThumbnailPath(AvatarUtil
								.toThumbJpgSuffix(srcPicName));
						File albumPhotoFile = new File(VLib.getSdcardDir(), thumbnailPath);
						// A thumbnail is downloaded only when not already on the sdcard; if that
						// download throws, the full picture is fetched into the cache directory
						// instead, unless it is already there.
						if (!albumPhotoFile.exists()) {
							try {
								HttpManager.get().getFile(AvatarUtil.toThumbJpgSuffix(photoUri),
										thumbnailPath);
							} catch (Throwable e) {
								VLog.e("test", "generate thumbnail err:" + e);
								File srcPicFile = new File(VLib.getSdcardDir(), FileStorage
										.buildCachePath(srcPicName));
								if (!srcPicFile.exists()) {
									try {
										HttpManager.get().getFile(photoUri,
												FileStorage.buildCachePath(srcPicName));
									} catch (FileNotFoundException e1) {
										VLog.e("test", e1);
									}
								}
							}
						}
					}

					// A new adapter wraps mPhotoUris on every load, so local names appended
					// earlier are replaced by the server's list.
					MainThreadHandler.post(new Runnable() {

						@Override
						public void run() {
							mAlbumAdapter = new GridViewAlbumAdapter(AccountSetActivity.this,
									mPhotoUris, false);
							mAlbumView.setAdapter(mAlbumAdapter);
							mLoadingTxt.setVisibility(View.GONE);
						}
					});
				} catch (VidException e) {
					// On a VidException no adapter is posted, so the loading text stays visible.
					VidUtil.processException(e);
				}
			}
		});
	}

	/** 初始化标题栏 */
	private void initTitle() {
		// Reuses the shared title bar: the left button becomes a back arrow routed to onClick's
		// nav_left case, and the right button is hidden.
		ImageButton back = (ImageButton) findViewById(R.id.nav_left);
		back.setImageDrawable(getResources().getDrawable(R.drawable.selector_left_arrow));
		TextView title = (TextView) findViewById(R.id.title);
		findViewById(R.id.nav_right).setVisibility(View.GONE);
		title.setText("帐户设置");
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		// Every action except logout and back needs a current user and an authenticated XMPP
		// connection; otherwise a toast is shown and nothing else runs.
		if (id != R.id.logout && id != R.id.nav_left) {
			if (AccManager.get().getCurUser() == null) {
				AndrUtil.makeToast(R.string.please_login);
				return;
			}
			if (!XmppManager.get().isAuthenticated()) {
				AndrUtil.makeToast("掉线重连中,请稍等...");
				return;
			}
		}
		switch (id) {
		// 设置头像
		case R.id.avatar_set: {
			// The bottom dialog is built on first use and reused afterwards.
			if (mPicDialog == null) {
				mPicDialog = VidUtil.getBottomDialog(this, mPicLayout);
			}
			mPicDialog.show();
			break;
		}
		// 设置昵称
		case R.id.name_set: {
			// Empty input is refused; otherwise setUserInfo runs on a pool thread and the label
			// changes only after it returns without throwing, with failures only logged.
			final InputDlg nickInputDlg = new InputDlg(this, "昵称", "请输入您的昵称");
			nickInputDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
				@Override
				public void onOK(DialogInterface dlg, Bundle data) {
					super.onOK(dlg, data);
					final String msg = nickInputDlg.getInputMsg();
					if (TextUtils.isEmpty(msg)) {
						AndrUtil.makeToast("输入不能为空！");
					} else {
						ThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								try {
									mAccMgr.setUserInfo("nick", msg);
									MainThreadHandler.post(new Runnable() {
										@Override
										public void run() {
											mNameTxt.setText(msg);
										}
									});
								} catch (Throwable e) {
									VLog.e("test", e);
								}
							}
						});
					}
				}
			});
			nickInputDlg.show();
			break;
		}
		// 设置性别
		case R.id.gender_set: {
			User user = mAccMgr.getCurUser();
			// 切换性别
			if (null != user.sex && !user.sex.equals("M")) {
				ThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						mAccMgr.setUserInfo("sex", "M");
					}
				});
				mGenderTxt.setText("男");
			} else {
				ThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						mAccMgr.setUserInfo("sex", "F");
					}
				});
				mGenderTxt.setText("女");
			}
			break;
		}
		// 设置生日
		case R.id.birth_set: {
			// The chosen date comes back through mBirthDlgListener.
			BirthdaySetDlg birthDlg = new BirthdaySetDlg(this, mBirthDlgListener);
			birthDlg.show();
			break;
		}
		// 设置邮箱
		case R.id.email_set: {
			final InputDlg emailInputDlg = new InputDlg(this, "邮箱", "请输入您的邮箱地址");
			emailInputDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
				@Override
				public void onOK(DialogInterface dlg, Bundle data) {
					super.onOK(dlg, data);
					final String msg = emailInputDlg.getInputMsg();
					// Emptiness and then email format are checked before any network call.
					if (TextUtils.isEmpty(msg)) {
						AndrUtil.makeToast("输入不能为空！");
						return;
					}
					if (!VidUtil.isEmailFormat(msg)) {
						AndrUtil.makeToast("邮件格式不正确！");
						return;
					}
					ThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							try {
								mAccMgr.setUserInfo("email", msg);
								MainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										mEmailTxt.setText(msg);
									}
								});
							} catch (Throwable e) {
								// The cause chain is searched for a VidException; only code 10
								// posts the already-registered toast to the main thread, and other
								// failures show no message.
								VidException vidEx = CommUtil.getCause(e, VidException.class);
								if (vidEx != null && vidEx.getCode() == 10) {
									MainThreadHandler.makeToast("error：此邮箱已被注册使用！");
								}
							}
						}
					});
				}
			});
			emailInputDlg.show();
			break;
		}

		// 设置个性签名
		case R.id.signature_set: {
			final InputDlg signatureInputDlg = new InputDlg(this, "个性签名", "请设置您的个性签名");
			signatureInputDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
				@Override
				public void onOK(DialogInterface dlg, Bundle data) {
					super.onOK(dlg, data);
					final String msg = signatureInputDlg.getInputMsg();
					if (TextUtils.isEmpty(msg)) {
						AndrUtil.makeToast("输入不能为空！");
					} else {
						ThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								try {
									mAccMgr.setUserInfo("signature", msg);
									MainThreadHandler.post(new Runnable() {
										@Override
										public void run() {
											mSignatureTxt.setText(msg);
										}
									});
								} catch (Throwable e) {
									VLog.e("test", e);
								}
							}
						});
					}
				}
			});
			signatureInputDlg.show();
			break;
		}

		// 设置地址
		case R.id.address_set: {
			final InputDlg addressInputDlg = new InputDlg(this, "地址", "请设置您的个人地址");
			addressInputDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
				@Override
				public void onOK(DialogInterface dlg, Bundle data) {
					super.onOK(dlg, data);
					final String msg = addressInputDlg.getInputMsg();
					if (TextUtils.isEmpty(msg)) {
						AndrUtil.makeToast("输入不能为空！");
					} else {
						ThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								try {
									mAccMgr.setUserInfo("address", msg);
									MainThreadHandler.post(new Runnable() {
										@Override
										public void run() {
											mAddressTxt.setText(msg);
										}
									});
								} catch (Throwable e) {
									VLog.e("test", e);
								}
							}
						});
					}
				}
			});
			addressInputDlg.show();
			break;
		}
		// 分享位置
		case R.id.share_loc_set: {
			User curUser = mAccMgr.getCurUser();
			// Same toggle rule as gender: only a non-null value other than "true" turns sharing
			// on; "true" or null turns it off. The icon changes at once.
			if (null != curUser.shareLoc && !curUser.shareLoc.equals("true")) {
				ThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						mAccMgr.setUserInfo("shareLoc", "true");
					}
				});
				mShareLocImg.setImageResource(R.drawable.check_on);
			} else {
				ThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						mAccMgr.setUserInfo("shareLoc", "false");
					}
				});
				mShareLocImg.setImageResource(R.drawable.check_off);
			}
			break;
		}
		// 防打扰设置(允许被添加为好友)
		case R.id.defend_disturb_set: {
			// The local preference and the roster subscription mode change together: reject_all
			// when turning the setting off, accept_all when turning it on.
			boolean allowBeFriend = SysUtil.getBooleanPref("com.dranenix.pref.ALLOW_BE_FRIEND", true);
			if (allowBeFriend) {
				SysUtil.savePref("com.dranenix.pref.ALLOW_BE_FRIEND", false);
				mAllowBeFriendImg.setImageResource(R.drawable.check_off);
				XmppManager.get().setSubscriptionMode(Roster.SubscriptionMode.reject_all);
			} else {
				SysUtil.savePref("com.dranenix.pref.ALLOW_BE_FRIEND", true);
				mAllowBeFriendImg.setImageResource(R.drawable.check_on);
				XmppManager.get().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
			}
			break;
		}
		// 修改密码
		case R.id.change_pwd:
			startActivity(new Intent(this, ChangePwdActivity.class));
			break;

		// 退出帐号
		case R.id.logout: {
			MsgDlg logoutDlg = new MsgDlg(this, "温馨提示", "您确定要登出账号吗？");
			logoutDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
				@Override
				public void onOK(DialogInterface dlg, Bundle data) {
					super.onOK(dlg, data);
					// Stops the service, runs logout on a pool thread, removes the saved uid and
					// password preferences and opens LogRegActivity; the new screen can start
					// before logout returns.
					ServiceManager.get().stopService();
					ThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							AccManager.IAccManager accMgr = AccManager.get();
							if (accMgr != null) {
								accMgr.logout();
							}
						}
					});
					SysUtil.removePref("com.dranenix.extra.UID");
					SysUtil.removePref("com.dranenix.extra.PASSWORD");
					startActivity(new Intent(AccountSetActivity.this, LogRegActivity.class));
				}
			});
			logoutDlg.show();
			break;
		}

		// 拍照设置头像
		case R.id.take_pic:
			try {
				// The camera writes the full-size image to "avatar<millis>.jpg" in avatar storage;
				// with EXTRA_OUTPUT set it usually returns no data Intent, so the result takes the
				// second branch of onActivityResult.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				String photoName = "avatar" + String.valueOf(System.currentTimeMillis()) + ".jpg";
				mAvatarPicFile = new File(VLib.getSdcardDir(),
						FileStorage.buildAvatarPath(photoName));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mAvatarPicFile));
				startActivityForResult(intent, AVATAR_PHOTO);
			} catch (Exception e) {
				VLog.e("test", e);
			}
			mPicDialog.cancel();
			break;
		// 从相册选择设置头像
		case R.id.choose_from: {
			// The picker returns a content Uri in the result's data, so the result takes the first
			// branch of onActivityResult.
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setType("image/*");
			/* 使用Intent.ACTION_GET_CONTENT这个Action */
			intent.setAction(Intent.ACTION_GET_CONTENT);
			/* 取得相片后返回本画面 */
			startActivityForResult(intent, AVATAR_PHOTO);
			mPicDialog.cancel();
			break;
		}
		// 取消
		case R.id.cancel:
			mPicDialog.cancel();
			break;
		// 返回标识
		case R.id.nav_left:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On cancel both possible camera output files are deleted, whichever request was
		// cancelled.
		if (resultCode == RESULT_CANCELED) {
			if (mChoosePicDlg != null) {
				File photoFile = mChoosePicDlg.getTakePicFile();
				if ((photoFile != null) && photoFile.exists()) {
					photoFile.delete();
				}
			}
			if (mAvatarPicFile != null && mAvatarPicFile.exists()) {
				mAvatarPicFile.delete();
			}
			return;
		}
		// Three branches: a result carrying a Uri (gallery pick), an album or avatar result
		// without one (the camera wrote a file), and PHOTO_RESULT (the crop returns a bitmap in
		// its extras).
		if (data != null && data.getData() != null) {
			// 相册添加照片
			switch (requestCode) {
			case ALBUM_PHOTO: {
				// The picked Uri is resolved to a file path and compressed; the copy's name is
				// appended to the grid's list and tracked for deletion, then the grid is refreshed
				// before the thumbnail and upload run in the background.
				String filePath = VidUtil.getFilePath(this, data.getData());
				File originalFile = new File(filePath);
				final File compressedPicFile = AvatarUtil.getCompressedImgFile(originalFile);
				mTmpFileList.add(compressedPicFile);
				mPhotoUris.add(compressedPicFile.getName());
				mAlbumAdapter.notifyDataSetChanged();
				// 生成相册缩略图
				ThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							AvatarUtil.cacheThumbnailFile(compressedPicFile);
							uploadAlbumPhoto(compressedPicFile);
						} catch (Exception e) {
							VidUtil.processException(e);
						}
					}
				});
				break;
			}
			case AVATAR_PHOTO: { // 查找头像照片
				startPhotoZoom(data.getData());
				break;
			}
			default: {
				break;
			}
			}

		} else if (requestCode == ALBUM_PHOTO || requestCode == AVATAR_PHOTO) {
			// 相册拍照添加照片
			switch (requestCode) {
			case ALBUM_PHOTO: { // 拍照添加相册		
				// Same as a gallery pick, except the camera's original is deleted once the
				// compressed copy exists.
				final File takePicFile = mChoosePicDlg.getTakePicFile();
				final File compressedPicFile = AvatarUtil.getCompressedImgFile(takePicFile);
				mTmpFileList.add(compressedPicFile);
				mPhotoUris.add(compressedPicFile.getName());
				mAlbumAdapter.notifyDataSetChanged();
				// 删除拍照原图
				takePicFile.delete();
				ThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							AvatarUtil.cacheThumbnailFile(compressedPicFile);
							uploadAlbumPhoto(compressedPicFile);
						} catch (Exception e) {
							VidUtil.processException(e);
						}
					}
				});
				break;
			}
			// 拍照设置头像
			case AVATAR_PHOTO: {
				// The camera's avatar file goes to the crop as a file Uri.
				startPhotoZoom(Uri.fromFile(mAvatarPicFile));
				break;
			}
			default: {
				break;
			}
			}
		} else if (requestCode == PHOTO_RESULT) {
			// The cropped bitmap is saved on the main thread as a quality-60 JPEG temp file, then
			// uploaded with setAvatar on a pool thread. The returned URI's last segment names the
			// downloaded copy in avatar storage, and the view shows the rounded bitmap after that.
			Bundle extras = data.getExtras();
			if (extras != null) {
				final Bitmap photo = extras.getParcelable("data");
				String tmpImgName = "tmp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
				final File tmpImgFile = new File(VLib.getSdcardDir(),
						FileStorage.buildCachePath(tmpImgName));
				AvatarUtil.saveBitmap2file(photo, RESULT_IMG_QUALITY, tmpImgFile);
				ThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							String avatarUri = mAccMgr.setAvatar(null, tmpImgFile);
							String avatarName = avatarUri.substring(avatarUri.lastIndexOf("/") + 1);
							HttpManager.get().getFile(avatarUri,
									FileStorage.buildAvatarPath(avatarName));
							MainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									mAvatarImg.setImageBitmap(AvatarUtil.toRoundCorner(photo));
								}
							});
							// The temp file is deleted only when every step above succeeds.
							if (tmpImgFile.exists()) { // 删除临时头像
								tmpImgFile.delete();
							}
						} catch (Exception e) {
							VidUtil.processException(e);
						}
					}
				});
				// 删除照相头像源图片
				if (mAvatarPicFile != null && mAvatarPicFile.exists()) {
					mAvatarPicFile.delete();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Sends an added album photo and its thumbnail to the server, then reloads the album from it. */
	private void uploadAlbumPhoto(File photo) throws VidException {
		// Both callers run cacheThumbnailFile on the same file first; the thumbnail path here is
		// built from the photo name the same way initAlbum builds it.
		HttpManager.get().uploadPhoto(photo, new File(VLib.getSdcardDir(),
				FileStorage.buildThumbnailPath(AvatarUtil.toThumbJpgSuffix(photo.getName()))));
		// Reloading replaces mPhotoUris with the server's list, so the locally added name is
		// swapped for the uploaded entry.
		initAlbum();
	}

	/**
	 * Requests a 1:1 crop at PHOTO_ZOOM_DIMENSION square with the bitmap returned inline under
	 * "data", which the PHOTO_RESULT branch reads.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", PHOTO_ZOOM_DIMENSION);
		intent.putExtra("outputY", PHOTO_ZOOM_DIMENSION);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_RESULT);
	}

	/**　出生日期设置对话框事件监听　*/
	private BaseDialogBuilder.DialogClickListener mBirthDlgListener = new BaseDialogBuilder.DialogClickListener() {
		@Override
		public void onOK(DialogInterface dlg, Bundle data) {
			super.onOK(dlg, data);
			// The birthday arrives as epoch milliseconds under this extra key.
			final Long birthTime = data.getLong("com.dranenix.extra.BIRTHDAY");
			int age = DateUtil.getAgeByBirthDate(new Date(birthTime));
			// Ages below 0 or above 120 are refused with a toast; otherwise the server call runs
			// on a pool thread and the label changes at once.
			if (age < 0 || age > 120) { // 大于120岁为非法岁数
				AndrUtil.makeToast("请设置合理的出生日期！");
				return;
			}
			// 修改服务器上的生日时间
			ThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					mAccMgr.setUserInfo("birth", birthTime + "");
				}
			});
			// 修改客户端的生日时间
			mBirthTxt.setText(BIRTH_DATE_FORMAT.format(new Date(birthTime)));
		}
	};

	@Override
	public void onBackPressed() {
		// Deletes every compressed album photo made here, whether or not its upload has finished;
		// this runs only on back press.
		for (File tmpFile : mTmpFileList) {
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
		}
		super.onBackPressed();
	}

}
