/*
 * Routes taps to system settings, account settings, feedback, user switching and app exit. Account
 * settings need a signed-in user and an authenticated XMPP session; each failing check shows its
 * own toast instead of opening the screen. Switching user asks for confirmation, then stops the
 * service, logs out in the background, clears the saved uid and password preferences and opens
 * LogRegActivity.
 */
package com.dranenix.mobileloc.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;
import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.activities.main.MainController;
import com.dranenix.mobileloc.dlgs.BaseDialogBuilder;
import com.dranenix.mobileloc.dlgs.MsgDlg;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.ServiceManager;
import com.dranenix.xmpp.XmppManager;

public class SettingsActivity extends AbsVidActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initTitle();

		findViewById(R.id.system_set).setOnClickListener(this);
		findViewById(R.id.account_set).setOnClickListener(this);
		findViewById(R.id.feedback).setOnClickListener(this);
		findViewById(R.id.change_user).setOnClickListener(this);
		findViewById(R.id.exit).setOnClickListener(this);
	}

	private void initTitle() {
		ImageButton back = (ImageButton) findViewById(R.id.nav_left);
		back.setImageDrawable(getResources().getDrawable(
				R.drawable.selector_left_arrow));
		TextView titleTxt = (TextView) findViewById(R.id.title);
		findViewById(R.id.nav_right).setVisibility(View.GONE);
		titleTxt.setText("设置");
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.system_set:
			startActivity(SystemSetActivity.class);
			break;
		case R.id.account_set: {
			if (AccManager.get().getCurUser() == null) {
				AndrUtil.makeToast(R.string.please_login);
				break;
			}
			if (!XmppManager.get().isAuthenticated()) {
				AndrUtil.makeToast("掉线重连中,请稍等...");
				break;
			}
			startActivity(AccountSetActivity.class);
			break;
		}
		case R.id.feedback: {
			// Feedback is handed entirely to the Umeng FeedbackAgent screen.
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
			break;
		}
		case R.id.change_user: {
			final MsgDlg changeUserDlg = new MsgDlg(this, "温馨提示",
					"切换用户将注销账号,确定？");
			changeUserDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
				@Override
				public void onOK(DialogInterface dlg, Bundle data) {
					super.onOK(dlg, data);
					// The service is stopped first; logout runs on the thread pool, so the
					// preference removals and the new screen do not wait for it.
					ServiceManager.get().stopService();
					ThreadPool.execute(new Runnable(){
						@Override
						public void run() {
							final AccManager.IAccManager accMgr = AccManager.get();
							if (accMgr != null) {
								accMgr.logout();
							}
						}
					});
					// Only the uid and the encrypted password are removed; the UNAME preference
					// written at registration stays.
					SysUtil.removePref("com.dranenix.extra.UID");
					SysUtil.removePref("com.dranenix.extra.PASSWORD");
					startActivity(new Intent(SettingsActivity.this,LogRegActivity.class));
				}
			});
			changeUserDlg.show();
			break;
		}
		case R.id.exit:
			// Exit is handed to MainController along with this activity.
			MainController.get().exit(this);
			break;
		case R.id.nav_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts cls with a plain explicit intent that carries no extras.
	 */
	private void startActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}
}
