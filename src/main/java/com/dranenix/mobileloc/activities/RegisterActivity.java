/*
 * Collects an account, password, nickname, gender and avatar and checks them on the main thread.
 * It then registers on a background thread and, on success, saves the account name, uid and
 * locally encrypted password as preferences, opens the main screen and starts the service. The
 * avatar comes from a bottom dialog offering the camera or the gallery. Either source is cropped,
 * and the crop result is saved to imgFile, shown rounded and marked in isSetAvatar. Registration
 * is refused until isSetAvatar is true, so the image flow through onActivityResult must finish
 * first.
 */
package com.dranenix.mobileloc.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.FLog;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.ServiceManager;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.EncryptUtil;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;

import java.io.File;

public class RegisterActivity extends AbsVidActivity implements View.OnClickListener {
	private EditText password;
	private EditText username;

	private TextView sexTv;
	private EditText nickname;

	private TextView avatarTv;
	private ImageView avatarIv;

	/**
	 * Set only after a crop result with extras has been saved; the register handler checks it
	 * before any text field.
	 */
	private boolean isSetAvatar;
	/**
	 * The scaled avatar file passed to register; null until a crop result is handled, and replaced
	 * by a new timestamped file on each crop.
	 */
	private File imgFile = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		nickname = (EditText) findViewById(R.id.nick);
		sexTv = (TextView) findViewById(R.id.sex);
		avatarTv = (TextView) findViewById(R.id.avatarTv);
		avatarIv = (ImageView) findViewById(R.id.avatar);

		findViewById(R.id.sex).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.avatar).setOnClickListener(this);
		findViewById(R.id.avatarLayout).setOnClickListener(this);
		findViewById(R.id.usingItems).setOnClickListener(this);

		// The picker layout is inflated once here, but its dialog is built on the first avatar tap
		// and reused after that.
		mPicLayout = (LinearLayout) SysUtil.inflate(R.layout.dialog_choose_pic);
		mPicLayout.findViewById(R.id.take_pic).setOnClickListener(this);
		mPicLayout.findViewById(R.id.choose_from).setOnClickListener(this);
		mPicLayout.findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatar:
		case R.id.avatarLayout:
			if (mPicDialog == null) {
				mPicDialog = VidUtil.getBottomDialog(this, mPicLayout);
			}
			mPicDialog.show();
			break;
		case R.id.back:
			onBackPressed();
			break;
		case R.id.sex:
			// Toggles between the two labels; any other text, including the placeholder checked at
			// registration, becomes the second label, and both branches set black text.
			if ("女".equals(sexTv.getText().toString())) {
				sexTv.setTextColor(Color.BLACK);
				sexTv.setText("男");
			} else {
				sexTv.setTextColor(Color.BLACK);
				sexTv.setText("女");
			}
			break;
		case R.id.usingItems: {
			Intent intent = new Intent(RegisterActivity.this,
					DisclaimerActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.register: {
			// Read into finals on the main thread so the background task can use them.
			final String usernameTxt = username.getText().toString();
			final String passwordTxt = password.getText().toString();
			// The first label maps to M and anything else to F; the placeholder case is rejected
			// below before this value is sent.
			final String gender = "男".equals(sexTv.getText().toString()) ? "M" : "F";
			final String nick = nickname.getText().toString();
			if (!isSetAvatar) {
				MainThreadHandler.makeToast("请设置头像");
				break;
			}

			// The account must be a phone number or an email; the same two checks later choose the
			// account type sent to register.
			if (!VidUtil.isPhoneNO(usernameTxt)
					&& !VidUtil.isEmailFormat(usernameTxt)) {
				VidUtil.setWarnText(username, "请输入合法的手机号或邮箱地址！");
				break;
			}
			if ("".equals(nick)) {
				VidUtil.setWarnText(nickname, "请输入昵称！");
				break;
			}
			if ("性别".equals(sexTv.getText().toString())) {
				MainThreadHandler.makeToast("请选择性别");
				break;
			}
			if (passwordTxt.equals("")) {
				VidUtil.setWarnText(password, "请输入密码！");
				break;
			}
			// Checks run in the order empty, too short, bad characters, too long, and only the
			// first failure is shown: a 5-character password stops here, and a 13-character one
			// with a bad character is reported as bad characters, not as too long.
			if (passwordTxt.length() < 6) {
				VidUtil.setWarnText(password, "密码长度至少6位！");
				break;
			}
			if (!VidUtil.isPwdFormat(passwordTxt)) {
				VidUtil.setWarnText(password, "密码中有特殊字符！");
				break;
			}
			if (passwordTxt.length() > 12) {
				VidUtil.setWarnText(password, "密码长度不能超过12位！");
				break;
			}
			// Not cancelable, so the user cannot act until the background task dismisses it on
			// success or on failure.
			final ProgressDialog progress = ProgressDialog.show(this, "温馨提示",
					"正在注册.....");
			progress.setCancelable(false);
			ThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					User user = null;
					AccManager.IAccManager accMgr = AccManager.get();
					try {
						// The phone test comes first, so input matching both formats registers as
						// PHONE.
						if (VidUtil.isPhoneNO(usernameTxt)) {
							user = accMgr.register(User.AccType.PHONE.name(),
																usernameTxt,
																passwordTxt,
																gender,
																nick, imgFile);
						} else if (VidUtil.isEmailFormat(usernameTxt)) {
							user = accMgr.register(User.AccType.EMAIL.name(),
																usernameTxt,
																passwordTxt,
																gender,
																nickname.getText().toString(),
																imgFile);
						}
						progress.dismiss();
						// Preferences are written only after register returns; the password is
						// stored as the result of EncryptUtil.encryptLocalPwd, not as typed.
						SysUtil.savePref(new String[] {
								"com.dranenix.extra.UNAME",
								usernameTxt });
						SysUtil.savePref(new String[] { "com.dranenix.extra.UID",
								user.uid });
						SysUtil.savePref(new String[] {
								"com.dranenix.extra.PASSWORD",
								EncryptUtil.encryptLocalPwd(passwordTxt) });
						startActivity(new Intent(RegisterActivity.this, MainActivity.class));
						ServiceManager.get().startService(true);
						finish();
					} catch (Throwable e) {
						FLog.d("Register state", e);
						progress.dismiss();
						VidException ve = CommUtil.getCause(e,
								VidException.class);
						VLog.e("test", ve);
						if (ve == null) {
							MainThreadHandler.makeToast("网络错误");
						} else {
							switch (ve.getCode()) {
							case 2:
								MainThreadHandler.makeToast("不能输入非法字符");
								break;
							case 10:
								MainThreadHandler.makeToast("账号已经注册");
								break;
							case 11:
								MainThreadHandler.makeToast("账号或密码错误");
								break;
							case 50:
								MainThreadHandler.makeToast("网络连接错误，请确保网络处于打开状态");
								break;
							default:
								MainThreadHandler.makeToast("注册失败");
							}
						}
					}
				}
			});
			break;
		}

		// The timestamp gives each capture its own file. The parent directories are created so the
		// camera has somewhere to write EXTRA_OUTPUT. A failure is logged and told to the user, and
		// the dialog still closes.
		case R.id.take_pic:
			try {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				String photoName = "avatar"
						+ String.valueOf(System.currentTimeMillis());
				mPicFile = new File(VLib.getSdcardDir(),
						FileStorage.buildAvatarPath(photoName + ".jpg"));
				if (!mPicFile.getParentFile().exists()) {
					mPicFile.getParentFile().mkdirs();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(mPicFile));
				startActivityForResult(intent, PHOTOGRAPH);
			} catch (Exception e) {
				VLog.e("test", e);
				MainThreadHandler.makeToast("无法打开相机");
			}
			mPicDialog.cancel();
			break;
		case R.id.choose_from: {
			// 调用系统图库
			Intent intent = new Intent();
			// The picked image comes back under PHOTOZOOM with its Uri as the intent data.
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, PHOTOZOOM);
			mPicDialog.cancel();
			break;
		}
		case R.id.cancel:
			mPicDialog.cancel();
			break;
		}
	}

	/**
	 * Flow: capture (PHOTOGRAPH) or gallery pick (PHOTOZOOM) both lead to a crop, whose result
	 * arrives as PHOTORESULT.
	 */
	private static final int PHOTOGRAPH = 1;
	private static final int PHOTOZOOM = 2;
	private static final int PHOTORESULT = 3;
	/**
	 * Created on the first avatar tap; the take, choose and cancel handlers call cancel on it, and
	 * they are reachable only through this dialog's layout.
	 */
	private Dialog mPicDialog;
	private LinearLayout mPicLayout;
	/**
	 * Timestamped camera output, deleted once a crop result has been saved.
	 */
	private File mPicFile;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or crop changes nothing.
		if (resultCode == RESULT_CANCELED)
			return;
		// The camera writes to mPicFile, so this branch crops from that file before the null-data
		// check below.
		if (requestCode == PHOTOGRAPH) {
			if (mPicFile == null) {
				return;
			}
			startPhotoZoom(Uri.fromFile(mPicFile));
		}

		if (data == null) {
			return;
		}

		if (requestCode == PHOTOZOOM) {
			// The content Uri is turned into a filesystem path by VidUtil.getFilePath and wrapped
			// again as a file Uri for cropping.
			String filePath = VidUtil.getFilePath(this, data.getData());
			startPhotoZoom(Uri.fromFile(new File(filePath)));
		}

		if (requestCode == PHOTORESULT) {

			Bundle extras = data.getExtras();
			if (extras != null) {
				// Because startPhotoZoom sets return-data, the crop arrives as a bitmap in the
				// data extra.
				Bitmap showPhoto = extras.getParcelable("data");
				// 保存128*128头像
				String imgName = "/avatar"
						+ String.valueOf(System.currentTimeMillis()) + ".jpg";
				imgFile = new File(VLib.getSdcardDir(),
						FileStorage.buildAvatarPath(imgName));
				// The stored file is the crop scaled to 128 by 128 and written with 60 passed to
				// saveBitmap2file, while the screen shows the unscaled crop rounded with 160.
				Bitmap savedPhoto = AvatarUtil.zoomImage(showPhoto, 128, 128);
				AvatarUtil.saveBitmap2file(savedPhoto, 60, imgFile);

				avatarIv.setImageBitmap(AvatarUtil.toRoundCorner(showPhoto,
						160));
				avatarTv.setVisibility(View.GONE);
				isSetAvatar = true;
				if (mPicFile != null && mPicFile.exists()) {
					mPicFile.delete();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	public void startPhotoZoom(Uri uri) {
		// Requests a square crop (aspect 1 to 1) of 256 by 256, returned inline as bitmap data and
		// answered under PHOTORESULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 256);
		intent.putExtra("outputY", 256);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESULT);
	}


}
