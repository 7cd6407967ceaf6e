/*
 * Looks up another user by phone number or email and, depending on the search result, opens a
 * profile, shows a result dialog or shows an error toast. Both searching and opening the recommend
 * screen need a signed-in user and an authenticated XMPP session. The search runs on the thread
 * pool and returns a map keyed by Boolean: true holds an exact uid, and false holds a value passed
 * to SearchResultDlg on the main thread.
 */
package com.dranenix.mobileloc.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.dlgs.SearchResultDlg;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.AdManager;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.xmpp.XmppManager;

import java.util.Map;

public class SearchFriendActivity extends AbsVidActivity implements
		View.OnClickListener {
	private EditText mSearchTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_friend);
		mSearchTxt = (EditText) findViewById(R.id.search_content);
		findViewById(R.id.search_btn).setOnClickListener(this);
		findViewById(R.id.add_contacts).setOnClickListener(this);
		initTitle();
		// Kept so the keyboard can be hidden before the progress dialog appears.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		AdManager.get().showBannerAd(this);

	}

	private void initTitle() {
		ImageButton back = (ImageButton) findViewById(R.id.nav_left);
		back.setImageDrawable(getResources().getDrawable(
				R.drawable.selector_left_arrow));
		back.setOnClickListener(this);
		findViewById(R.id.nav_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title)).setText("添加好友");
	}

	private InputMethodManager imm;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_left:
			finish();
			break;
		case R.id.search_btn: {
			if (AccManager.get().getCurUser() == null) {
				AndrUtil.makeToast(R.string.please_login);
				break;
			}
			if (!XmppManager.get().isAuthenticated()) {
				AndrUtil.makeToast("掉线重连中,请稍等...");
				break;
			}
			final String searchContent = mSearchTxt.getText().toString();
			if (TextUtils.isEmpty(searchContent)) {
				VidUtil.setWarnText(mSearchTxt, "请输入好友账号！");
				break;
			}
			if (!VidUtil.isEmailFormat(searchContent)
					&& !VidUtil.isPhoneNO(searchContent)) {
				VidUtil.setWarnText(mSearchTxt, "格式不正确！");
				break;
			}
			imm.hideSoftInputFromWindow(mSearchTxt.getWindowToken(), 0);
			final ProgressDialog progressDialog = ProgressDialog.show(
					SearchFriendActivity.this, "友好提示", "正在寻找你的小伙伴....");
			// Cancelable, so the user may close it while the search still runs in the background.
			progressDialog.setCancelable(true);
			ThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					final Map<Boolean, String> resultMap;
					// Blocks the pool thread; the dialog is dismissed before the map is checked,
					// whatever the outcome.
					resultMap = VidUtil.search(searchContent);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// An empty map means not found, a true key holds a uid opened as a profile,
					// and otherwise the false entry is shown in SearchResultDlg, posted to the
					// main thread.
					if (resultMap.size() == 0) {
						MainThreadHandler.makeToast("您搜索的账号不存在！");
						return;
					} else if (resultMap.containsKey(true)) {
						final String uid = resultMap.get(true);
						// Finding one's own account stops here without opening a profile.
						if (uid.equals(AccManager.get().getCurUser().uid)) {
							MainThreadHandler.makeToast("搜索到的是自己！");
							return;
						}
						Intent intent = new Intent(SearchFriendActivity.this,
								PersonInfoActivity.class);
						// The two extras tell PersonInfoActivity that this is a search hit and
						// which uid to load.
						intent.putExtra("com.dranenix.extra.IS_SEARCH_FRIEND",
								true);
						intent.putExtra("com.dranenix.extra.FRIEND_UID", uid);
						startActivity(intent);
					} else {
						MainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								SearchResultDlg dlg = new SearchResultDlg(
										SearchFriendActivity.this,
										resultMap.get(false));
								dlg.show();
							}
						});
					}
					// Reached only in the profile and dialog outcomes; the not-found and self
					// cases return first and show no interstitial.
					AdManager.get().showInterstitialAd(SearchFriendActivity.this);
				}
			});
			break;
		}
		case R.id.add_contacts: {
			if (AccManager.get().getCurUser() == null) {
				AndrUtil.makeToast(R.string.please_login);
				break;
			}
			if (!XmppManager.get().isAuthenticated()) {
				AndrUtil.makeToast("掉线重连中,请稍等...");
				break;
			}
			startActivity(new Intent(this, RecommendFriendActivity.class));
			break;
		}
		default:
			break;
		}
	}
}
