/*
 * Sends a password-recovery request for the logged-in account's email. The typed address must pass
 * the format check and equal the current user's registered email before a worker thread calls the
 * server. On success a 60-second countdown keeps the submit button disabled and shows the seconds
 * left, then re-enables it with new text. mEmailStr is shared between the click handler and the
 * background task.
 */
package com.dranenix.mobileloc.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;

public class FindPwdActivity extends AbsVidActivity implements View.OnClickListener {

	private EditText mEmailTxt;
	private Button mSubmitBtn;
	private String mEmailStr;
	private TimeCount mTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd);
		initTitle();
		// The timer runs 60000 ms in total and ticks every 1000 ms, so the button label counts
		// down once per second.
		mTime = new TimeCount(60000, 1000);
		mEmailTxt = (EditText) findViewById(R.id.email);
		mSubmitBtn = (Button) findViewById(R.id.submit);
		mSubmitBtn.setOnClickListener(this);
	}

	private void initTitle() {
		ImageButton back = (ImageButton) findViewById(R.id.nav_left);
		back.setImageDrawable(getResources().getDrawable(
				R.drawable.selector_left_arrow));
		back.setOnClickListener(this);
		findViewById(R.id.nav_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title)).setText("找回密码");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_left:
			finish();
			break;
		case R.id.submit:
			mEmailStr = mEmailTxt.getText().toString();
			if (!VidUtil.isEmailFormat(mEmailStr)) {
				mEmailTxt.setError("邮箱格式不正确！");
				break;
			}
			// Only the logged-in user's own email is accepted. The address must match it
			// exactly, including case.
			if (AccManager.get().getCurUser() == null || !mEmailStr.equals(AccManager.get().getCurUser().email)) {
				mEmailTxt.setError("这不是您的注册邮箱！");
				break;
			}
			ThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The account-type name tells the server that the identifier passed is an
						// email address.
						HttpManager.get().findPwd(User.AccType.EMAIL.name(),
								mEmailStr);
						MainThreadHandler.makeToast("密码已发送到邮箱，请注意查收！");
						mTime.start();
					} catch (VidException e) {
						VLog.e("test", e);
						MainThreadHandler.makeToast("找回密码失败");
					}
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * On every tick this countdown keeps the submit button unclickable and grey. When time runs
	 * out it makes the button clickable and white again.
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mSubmitBtn.setText("重新验证");
			mSubmitBtn.setTextColor(Color.WHITE);
			mSubmitBtn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mSubmitBtn.setClickable(false);
			mSubmitBtn.setTextColor(getResources().getColor(R.color.grey));
			// Integer division drops the remainder: 45999 ms left shows 45.
			mSubmitBtn.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
