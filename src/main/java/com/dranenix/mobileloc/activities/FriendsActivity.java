/*
 * Hosts the friends screen and handles notification intents that carry a friend's JID. Such an
 * intent is processed when the window gains focus or a new intent arrives. Its extras are removed
 * and the notification cancelled first, so a later focus change finds nothing to redo. If nobody
 * is logged in, a dialog offers to restart from the intro screen. Otherwise the friend's profile
 * is fetched on a worker thread and shown in a BeFriendDlg on the main thread.
 */
package com.dranenix.mobileloc.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.dlgs.BaseDialogBuilder;
import com.dranenix.mobileloc.dlgs.BeFriendDlg;
import com.dranenix.mobileloc.dlgs.MsgDlg;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.MapManager;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;

import org.jivesoftware.smack.util.StringUtils;

public class FriendsActivity extends AbsVidActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			processIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// MainActivity is started first when MapManager has no instance yet, then back proceeds as
		// usual.
		if (!MapManager.isInstantiated()) {
			startActivity(new Intent(this, MainActivity.class));
		}
		super.onBackPressed();
	}
	
	private void processIntent(Intent intent) {
		String notifTag = intent
				.getStringExtra("com.dranenix.extra.NOTIF_TAG");
		int notifId = intent.getIntExtra("com.dranenix.extra.NOTIF_ID", -1);
		// Intents without a tag, or with an id of 0 or less, are ignored. For example, a missing
		// id defaults to -1.
		if (notifTag == null || notifId <= 0) {
			return;
		}
		final String fJid = intent
				.getStringExtra("com.dranenix.extra.JID");
		// parseName keeps the part of the JID before '@', which is then used as the friend's uid.
		final String fUid = StringUtils.parseName(fJid);
		// 处理后删除tag
		intent.removeExtra("com.dranenix.extra.JID");
		intent.removeExtra("com.dranenix.extra.NOTIF_TAG");
		intent.removeExtra("com.dranenix.extra.NOTIF_ID");
		SysUtil.cancelNotification(notifId, notifTag);

		if (fJid != null) {
			final AccManager.IAccManager accMgr = AccManager.get();
			if (accMgr.getCurUser() == null) {
				MsgDlg restartDlg = new MsgDlg(this, "温馨提示", "您还没有登录，是否重新启动?");
				restartDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
					@Override
					public void onOK(DialogInterface dlg, Bundle data) {
						startActivity(new Intent(FriendsActivity.this,
								IntroduceActivity.class));
					}
				});
				restartDlg.show();
			} else {
				ThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							HttpManager.IHttpManager httpMgr = HttpManager.get();
							// Only the first user in the returned list is used.
							final User fuser = httpMgr.getUserInfo(
									User.AccType.UID.name(), fUid).get(0);

							MainThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									Activity activity = FriendsActivity.this;
									// Climbs to the outermost parent activity, so the dialog is
									// attached to the top-level window when this screen runs
									// inside another activity.
									while (activity.getParent() != null) {
										activity = activity.getParent();
									}
									// The dialog is skipped if this activity began finishing while
									// the request was running.
									if (!isFinishing()) {
										new BeFriendDlg(activity, fuser, true)
												.show();
									}
								}
							});
						} catch (VidException e) {
							VidUtil.processException(e);
						}
					}
				});
			}
		}
	}
}
