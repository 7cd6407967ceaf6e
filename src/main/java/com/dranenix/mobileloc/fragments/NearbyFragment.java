/*
 * A fragment that lists nearby users once the XMPP session is authenticated. Initial loads,
 * pull-to-refresh and filter changes all hand a NearbyFriendListAdapter to refreshList, and the
 * footer button pages further with loadMore. Every user action first checks that there is a
 * current account and an authenticated connection, and shows a toast otherwise. Connection
 * callbacks and onResume switch the title and empty-list text between the connected and
 * disconnected states. The filter and XMPP listeners are registered in onActivityCreated and
 * removed in onDestroy.
 */
package com.dranenix.mobileloc.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.activities.PersonInfoActivity;
import com.dranenix.mobileloc.dlgs.FilterFriendDlg;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.LocationManager;
import com.dranenix.mobileloc.ui.adapters.NearbyFriendListAdapter;
import com.dranenix.mobileloc.ui.views.RefreshableView;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.listeners.OnConnectionListener;

/**
 * 在附近
 */

public class NearbyFragment extends Fragment implements View.OnClickListener,
		OnConnectionListener {
	private NearbyFriendListAdapter mAdapter;
	private RefreshableView mRefreshableView;
	private ListView mListView;
	private View mFooterView;
	private Button mLoadMoreBtn;
	private TextView mEmptyNotifyTxt;
	private TextView mTitleTxt;

	// current page of the nearby list, advanced by "load more"
	private int mCurrentPageIndex = 1;

	/**
	 * Reacts to a filter change by building a new adapter and calling refreshList with a blocking
	 * progress dialog. It sets the "none found" text if the list has no child views right after
	 * that call, then restarts paging at 1 and asks for a fresh location.
	 */
	private FilterFriendDlg.OnFilterChangedListener filterChangedListener = new FilterFriendDlg.OnFilterChangedListener() {
		public void onFilterChange() {
			mAdapter = new NearbyFriendListAdapter();
			ProgressDialog progress = ProgressDialog.show(getActivity(),
					"温馨提示", "正在加载中...");
			mAdapter.refreshList(null, mListView, mFooterView, progress);
			if (mListView.getChildCount() == 0)
				mEmptyNotifyTxt.setText("没有搜索到好友^~^");
			mCurrentPageIndex = 1;
			LocationManager.get().requestLocation();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.nearby_view, container, false);
		initTitle(v);
		mRefreshableView = (RefreshableView) v
				.findViewById(R.id.refreshable_view);
		mListView = (ListView) v.findViewById(R.id.nearby_list);
		View emptyV = v.findViewById(R.id.empty_list_notify);
		mEmptyNotifyTxt = (TextView) emptyV.findViewById(R.id.empty_notify);
		// The empty view holds the notify text that other methods rewrite to show the loading,
		// login or disconnected state.
		mListView.setEmptyView(emptyV);
		mFooterView = SysUtil.inflate(R.layout.load_more_footerview);
		// The footer is added before setAdapter, which older ListView versions require.
		mListView.addFooterView(mFooterView);
		mAdapter = new NearbyFriendListAdapter();
		mListView.setAdapter(mAdapter);
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without authentication there is nothing to load, so the list and footer are hidden.
		// onConnected later shows the list again and refreshes it.
		if (XmppManager.get().isAuthenticated()) {
			mEmptyNotifyTxt.setText("附近的人刷新中...");
			mAdapter.refreshList(null, mListView, mFooterView, null);
		} else {
			mRefreshableView.setVisibility(View.GONE);
			mFooterView.setVisibility(View.GONE);
			mEmptyNotifyTxt.setText("登录...");
		}

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both guards return before the tag is read, so the detail screen opens only for a
				// logged-in, connected user.
				if (AccManager.get().getCurUser() == null) {
					AndrUtil.makeToast(R.string.please_login);
					return;
				}
				if (!XmppManager.get().isAuthenticated()) {
					AndrUtil.makeToast("掉线重连中,请稍等...");
					return;
				}
				Intent intent = new Intent(getActivity(),
						PersonInfoActivity.class);
				intent.putExtra("com.dranenix.extra.FRIEND_UID",
						((NearbyFriendListAdapter.ViewHolder) view.getTag()).user.uid);
				intent.putExtra("com.dranenix.extra.IS_NEARBY_FRIEND", true);
				startActivity(intent);
			}
		});
		mRefreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			public void onRefresh() {
				// The work is posted to the main thread because it replaces the adapter and
				// changes views.
				MainThreadHandler.post(new Runnable() {
					public void run() {
						if (AccManager.get().getCurUser() == null) {
							AndrUtil.makeToast(R.string.please_login);
							// Each early exit calls finishRefreshing so the pull indicator does
							// not stay active.
							mRefreshableView.finishRefreshing();
							return;
						}
						if (!XmppManager.get().isAuthenticated()) {
							AndrUtil.makeToast("掉线重连中,请稍等...");
							mRefreshableView.finishRefreshing();
							return;
						}
						mEmptyNotifyTxt.setText("附近的人刷新中...");
						// A new adapter drops the pages already loaded, which is why the page
						// index goes back to 1.
						mAdapter = new NearbyFriendListAdapter();
						mListView.setAdapter(mAdapter);
						mAdapter.refreshList(mRefreshableView, mListView,
								mFooterView, null);
						mCurrentPageIndex = 1;
						LocationManager.get().requestLocation();
					}
				});
			}
		}, 0);
		// The footer button is looked up here because the footer was inflated separately in
		// onCreateView.
		mLoadMoreBtn = (Button) mFooterView.findViewById(R.id.load_more);
		mLoadMoreBtn.setOnClickListener(this);
		FilterFriendDlg.addOnFilterChangedListener(filterChangedListener);
		XmppManager.get().addXmppListener(this);
	}

	private void initTitle(View v) {
		mTitleTxt = (TextView) v.findViewById(R.id.title);
		v.findViewById(R.id.nav_left).setOnClickListener(this);
		// 筛选
		v.findViewById(R.id.nav_right).setOnClickListener(this);
	}

	public void onClick(View v) {
		FilterFriendDlg filterDlg;
		switch (v.getId()) {
		case R.id.nav_left:
			getActivity().finish();
			break;
		// 筛选btn
		case R.id.nav_right:
			if (AccManager.get().getCurUser() == null) {
				AndrUtil.makeToast(R.string.please_login);
				return;
			}
			if (!XmppManager.get().isAuthenticated()) {
				AndrUtil.makeToast("掉线重连中,请稍等...");
				return;
			}
			filterDlg = new FilterFriendDlg(getActivity());
			filterDlg.show();
			break;
		case R.id.load_more:
			if (AccManager.get().getCurUser() == null) {
				AndrUtil.makeToast(R.string.please_login);
				return;
			}
			if (!XmppManager.get().isAuthenticated()) {
				AndrUtil.makeToast("掉线重连中,请稍等...");
				return;
			}
			ThreadPool.execute(new Runnable() {
				public void run() {
					// The index is raised before loadMore and lowered again on failure, so it
					// always names the last page that loaded. For example, 1 becomes 2,
					// loadMore(2) returns false, and the index goes back to 1 with a toast.
					mCurrentPageIndex++;
					boolean isLoaded = mAdapter.loadMore(mCurrentPageIndex,
							mLoadMoreBtn);
					if (!isLoaded) {
						mCurrentPageIndex--;
						MainThreadHandler.makeToast("附近暂没有更多的人~_~");
					}
				}
			});
			break;
		}
	}

	public void onResume() {
		// This runs on every resume so the title matches the connection state after the user
		// returns to the screen.
		if (XmppManager.get().isAuthenticated()) {
			mTitleTxt.setText("附近");
		} else {
			mTitleTxt.setText("未连接");
			mEmptyNotifyTxt.setText("请先登录");
		}
		super.onResume();
	}

	public void onDestroy() {
		FilterFriendDlg.removeOnFilterChangedListener(filterChangedListener);
		XmppManager.get().removeXmppListener(this);
		super.onDestroy();
	}

	@Override
	public void onConnected() {
		// Connection callbacks post to the main thread before they touch views.
		MainThreadHandler.post(new Runnable() {
			public void run() {
				mTitleTxt.setText("附近");
				mEmptyNotifyTxt.setText("附近的人刷新中...");
				mRefreshableView.setVisibility(View.VISIBLE);
				mAdapter.refreshList(null, mListView, mFooterView, null);
			}
		});
	}

	@Override
	public void onDisconnected() {
		MainThreadHandler.post(new Runnable() {
			public void run() {
				mTitleTxt.setText("未连接");
				mEmptyNotifyTxt.setText("请先登录！");
			}
		});

	}

	@Override
	public void onError(Throwable err) {
		// The error, same-account, net-close and reconnect callbacks only log and leave the UI
		// unchanged.
		VLog.e("test", err);
	}

	@Override
	public void onSameAccount() {
		VLog.e("test", "onSameAccount");
	}

	@Override
	public void onNetClose() {
		VLog.e("test", "onNetClose");
	}

	@Override
	public void onReconnected() {
		VLog.e("test", "onReconnected");
	}
}
