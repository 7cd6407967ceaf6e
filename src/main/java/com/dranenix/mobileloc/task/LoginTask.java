/*
 * Runs an account login off the main thread, then reports the result on the main thread. On
 * failure it passes the error to onError. On success it stores the user id and the encrypted
 * password as preferences, and the account name too for phone and email accounts, before calling
 * onSuccess. Subclasses must supply onSuccess and may override onError, while the final
 * doInBackground and onPostExecute fix this order.
 */
package com.dranenix.mobileloc.task;

import android.os.AsyncTask;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.utils.EncryptUtil;
import com.dranenix.mobileloc.vos.User;

public abstract class LoginTask extends AsyncTask<String, Integer, User> {

		private static final String TAG = "LoginTask";
		private User.AccType mAccType;
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs in that order, so
		 * a non-null value here selects the error path.
		 */
		private Throwable mException;
		private String mPassword;
		private String mAccount;


		public LoginTask(User.AccType accType, String account, String password) {
			this.mAccType = accType;
			this.mAccount = account;
			this.mPassword = password;
		}

		@Override
		protected final User doInBackground(String... params) {
			User user = null;
			try {
				AccManager.IAccManager accMgr = AccManager.get();
				// The account type is sent by its enum constant name, and the execute params are
				// ignored.
				user = accMgr.login(mAccType.name(), mAccount, mPassword);
			} catch (Throwable e) {
				VLog.e(TAG, e);
				mException = e;
			}
			return user;
		}

		@Override
		protected final void onPostExecute(User user) {
			if (mException != null) {
				onError(mException);
			} else {
				// only phone and email accounts keep their account name
				if (mAccType == User.AccType.PHONE || mAccType == User.AccType.EMAIL) {
					SysUtil.savePref("com.dranenix.extra.UNAME", mAccount);
				}
				SysUtil.savePref("com.dranenix.extra.UID", user.uid);
				SysUtil.savePref("com.dranenix.extra.PASSWORD", EncryptUtil.encryptLocalPwd(mPassword));
				onSuccess(user);

			}

		}

		protected abstract void onSuccess(User user);

		protected void onError(Throwable e) {

		}
	}
