/*
 * Logs in a third-party account with one fixed password, and when the server reports error code 11
 * registers that account instead. After registering, it copies the avatar, nickname and gender
 * into the account and opens MainActivity. doInBackground logs in and saves the uid and encrypted
 * password. onPostExecute shows a progress dialog and then navigates, shows a toast per error
 * code, or queues the registration job on ThreadPool.
 */
package com.dranenix.mobileloc.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.acmn.utils.optional.java.HttpUtil;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.activities.MainActivity;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.utils.EncryptUtil;
import com.dranenix.mobileloc.vos.User;

import java.io.File;

public class ThirdPartLoginTask extends AsyncTask<String, Integer, User> {

		// shared password used for all third-party accounts
		private static final String THIRD_PART_PWD = "THIRD_PART_PASSWORD_PLACEHOLDER";

		private User.AccType mAccType;
		private Throwable mException;
		private String mAvatarUri;
		private String mNickName;
		private String mGender;
		private String mAccount;
		private Activity ctx;


		public ThirdPartLoginTask(Activity ctx, User.AccType accType, String account, String gender, String avatarUri,
														 String nickName) {
			this.ctx = ctx;
			this.mAccType = accType;
			this.mAccount = account;
			this.mGender = gender;
			this.mAvatarUri = avatarUri;
			this.mNickName = nickName;
		}

		@Override
		protected User doInBackground(String... params) {
			User user = null;
			try {
				AccManager.IAccManager accMgr = AccManager.get();
				user = accMgr.login(mAccType.name(), mAccount, THIRD_PART_PWD);
				//保存登陆日志
				SysUtil.savePref("com.dranenix.extra.UID", user.uid);
				SysUtil.savePref("com.dranenix.extra.PASSWORD", EncryptUtil.encryptLocalPwd(THIRD_PART_PWD));
			} catch (Throwable e) {
				VLog.e("test", e);
				mException = e;
			}
			return user;
		}

		@Override
		protected void onPostExecute(final User result) {

			final ProgressDialog progress = ProgressDialog.show(ctx, "温馨提示", "正在跳转...");
			if (mException != null) {
				// Searches the cause chain for a VidException, and null means the failure carried
				// no server code, so it is reported as a network error.
				final VidException ve = CommUtil.getCause(mException, VidException.class);
				VLog.e("test", ve);
				if (ve == null) {
					progress.dismiss();
					VLog.e("test", mException);
					MainThreadHandler.makeToast("网络错误");
				} else {
					switch (ve.getCode()) {
						case 2: {
							progress.dismiss();
							MainThreadHandler.makeToast("参数错误");
							break;
						}
						case 11: {
							// unknown account: register it, then jump to main
							ThreadPool.execute(new Runnable() {
								@Override
								public void run() {
									try {
										AccManager.IAccManager accMgr = AccManager.get();
										accMgr.register(mAccType.name(), mAccount, THIRD_PART_PWD, null, null, null);
										// The avatar is downloaded from mAvatarUri into a file
										// named after the account under the sdcard directory, then
										// passed to setAvatar.
										File imgFile = new File(VLib.getSdcardDir(), FileStorage.buildAvatarPath(mAccount + ".jpg"));
										HttpUtil.getFile(imgFile.getAbsolutePath(), mAvatarUri);
										accMgr.setAvatar(null, imgFile);
										accMgr.setUserInfo("nick", mNickName);
										// Gender is upper-cased before being sent as the "sex"
										// field.
										accMgr.setUserInfo("sex", mGender.toUpperCase());
										//保存登陆日志
										SysUtil.savePref("com.dranenix.extra.UID", accMgr.getCurUser().uid);
										SysUtil.savePref("com.dranenix.extra.PASSWORD", EncryptUtil.encryptLocalPwd(THIRD_PART_PWD));
										progress.dismiss();
										ctx.startActivity(new Intent(ctx, MainActivity.class));
									} catch (Throwable e) {
										progress.dismiss();
										VidException ve = CommUtil.getCause(e, VidException.class);
										VLog.e("test", ve);
										if (ve == null) {
											MainThreadHandler.makeToast("网络错误");
										} else {
											switch (ve.getCode()) {
												case 2: {
													MainThreadHandler.makeToast("参数错误");
													break;
												}
												default: {
													MainThreadHandler.makeToast("注册失败");
													break;
												}
											}
										}
									}
								}
							});
							break;
						}
						default: {
							progress.dismiss();
							MainThreadHandler.makeToast("登陆失败");
							break;
						}
					}
				}
			} else {
				// The uid and password were already saved in doInBackground, so only navigation
				// remains here.
				ctx.startActivity(new Intent(ctx, MainActivity.class));
				progress.dismiss();
			}
		}
	}
