/*
 * Lets the user change the account password. The typed current password is checked against the
 * locally stored one, and the new password is validated before a worker thread sends it to the
 * server. The encrypted new password is written back to preferences only after the server call
 * returns without a VidException, and toasts report either outcome. The screen closes right after
 * the request is queued, without waiting for the result.
 */
package com.dranenix.mobileloc.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.utils.EncryptUtil;
import com.dranenix.mobileloc.utils.VidUtil;

public class ChangePwdActivity extends AbsVidActivity implements View.OnClickListener {

	private EditText mCurPwdTxt;
	private EditText mNewPwdTxt;
	private EditText mConfirmPwdTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		initTitle();
		mCurPwdTxt = (EditText) findViewById(R.id.curPassword);
		mNewPwdTxt = (EditText) findViewById(R.id.newPassword);
		mConfirmPwdTxt = (EditText) findViewById(R.id.confirmPassword);
		findViewById(R.id.commit).setOnClickListener(this);
	}

	private void initTitle() {
		ImageButton back = (ImageButton) findViewById(R.id.nav_left);
		back.setImageDrawable(getResources().getDrawable(
				R.drawable.selector_left_arrow));
		back.setOnClickListener(this);
		findViewById(R.id.nav_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title)).setText("修改密码");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_left:
			finish();
			break;
		case R.id.commit: {
			final String curPass = mCurPwdTxt.getText().toString();
			final String newPass = mNewPwdTxt.getText().toString();
			final String confirmPass = mConfirmPwdTxt.getText().toString();
			// The stored preference is kept encrypted. Decrypting it gives the plain text that the
			// typed current password must equal exactly, including case.
			String password = EncryptUtil.decryptLocalPwd(SysUtil
					.getPref("com.dranenix.extra.PASSWORD"));
			if (curPass == null || !curPass.equals(password)) {
				VidUtil.setWarnText(mCurPwdTxt, "当前密码不正确！");
				break;
			}
			// Checks run in order: empty, then shorter than 6, then longer than 12 characters. For
			// example, "abc12" (5 characters) is rejected and "abc123" (6) passes. Each failure
			// marks only the field at fault and skips the later checks.
			if (TextUtils.isEmpty(newPass)) {
				VidUtil.setWarnText(mNewPwdTxt, "请输入新密码！");
				break;
			}
			if (newPass.length() < 6) {
				VidUtil.setWarnText(mNewPwdTxt, "密码长度至少6位！");
				break;
			}
			if (newPass.length() > 12) {
				VidUtil.setWarnText(mNewPwdTxt, "密码长度不能超过12位！");
				break;
			}
			if (!newPass.equals(confirmPass)) {
				VidUtil.setWarnText(mConfirmPwdTxt, "两次输入密码不一致！");
				break;
			}
			// confirmPass is sent and saved rather than newPass. The equality check above makes
			// the two identical at this point.
			ThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						HttpManager.get().changePwd(confirmPass);
						//修改成功，保存
						SysUtil.savePref(new String[] { "com.dranenix.extra.PASSWORD",
								EncryptUtil.encryptLocalPwd(confirmPass) });
						MainThreadHandler.makeToast("密码修改成功！");
					} catch (VidException e) {
						MainThreadHandler.makeToast("密码修改失败！");
					}
				}
			});
			finish();
			break;
		}
		default:
			break;
		}
	}
}
