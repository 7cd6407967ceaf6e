/*
 * Shows the user's roster in an expandable list under a title bar with back, add-friend and
 * online-state controls. onCreateView inflates the layout and wires the title. onActivityCreated
 * then binds a FriendExpandableListAdapter and, when XMPP is authenticated, refreshes it and
 * expands its groups. Child clicks open a chat, and long clicks open a FriendPopView for a friend
 * or a group; both first require a current user and an authenticated session. The adapter created
 * in onActivityCreated is reused by onResume for refreshes and by onDestroy to drop its listeners.
 */
package com.dranenix.mobileloc.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.activities.ChattingActivity;
import com.dranenix.mobileloc.activities.SearchFriendActivity;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.ui.adapters.FriendExpandableListAdapter;
import com.dranenix.mobileloc.ui.views.FriendPopView;
import com.dranenix.xmpp.XmppManager;

public class FriendsFragment extends Fragment implements View.OnClickListener {

	private ExpandableListView mExpandListView;
	private FriendExpandableListAdapter mAdapter;
	private View mTitleMiddleView;
	private View mOnlineStateView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_right_fragment, container, false);
		initTitle(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is found through the activity's view hierarchy rather than through this
		// fragment's view.
		mExpandListView = (ExpandableListView) getActivity().findViewById(R.id.expandable_list);
		mAdapter = new FriendExpandableListAdapter();
		mExpandListView.setAdapter(mAdapter);
		if (XmppManager.get().isAuthenticated()) {
			// Posted through MainThreadHandler; expansion follows refreshList so the groups being
			// expanded are already in the adapter.
			MainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					mAdapter.refreshList();
					// one extra group beyond the roster groups
					int count = XmppManager.get().getGroups().size() + 1;
					// For example, 3 roster groups give a count of 4, so positions 0 to 3 are
					// expanded.
					for (int i = 0; i < count; i++) {
						mExpandListView.expandGroup(i);
					}
				}
			});
		}
		mExpandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Returning false leaves the click unhandled, so nothing opens until a user exists
				// and the session is authenticated.
				if (AccManager.get().getCurUser() == null) {
					AndrUtil.makeToast(R.string.please_login);
					return false;
				}
				if (!XmppManager.get().isAuthenticated()) {
					AndrUtil.makeToast("掉线重连中,请稍等...");
					return false;
				} else {
					Intent intent = new Intent(getActivity(), ChattingActivity.class);
					// The row's tag must be a ChildViewHolder; its user's jid tells
					// ChattingActivity which conversation to open.
					intent.putExtra("com.dranenix.extra.JID", ((FriendExpandableListAdapter.ChildViewHolder) v.getTag()).user.jid);
					startActivity(intent);
					return true;
				}
			}
		});

		mExpandListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (AccManager.get().getCurUser() == null) {
					AndrUtil.makeToast(R.string.please_login);
					return false;
				}
				if (!XmppManager.get().isAuthenticated()) {
					AndrUtil.makeToast("掉线重连中,请稍等...");
					return false;
				}
				// The id is read as a packed position, so its type tells a friend row from a group
				// header; the pop view gets the state as the enum's name string.
				switch (ExpandableListView.getPackedPositionType(id)) {
					case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
						FriendExpandableListAdapter.ChildViewHolder childHolder = (FriendExpandableListAdapter.ChildViewHolder) view.getTag();
						String jid = childHolder.user.jid;
						FriendPopView.newInstance(getActivity(), view, FriendPopView.PopState.CHILD.name(), jid, mAdapter).show();

						break;
					case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
						FriendExpandableListAdapter.GroupViewHolder groupHolder = (FriendExpandableListAdapter.GroupViewHolder) view.getTag();
						String groupName = groupHolder.groupName;
						// A header with no group name gets no menu, yet the long click is still
						// consumed by the return below.
						if (groupName != null) {
							FriendPopView.newInstance(getActivity(), view, FriendPopView.PopState.GROUP.name(), groupName, mAdapter).show();
						}
						break;
					case ExpandableListView.PACKED_POSITION_TYPE_NULL:

						break;
				}
				return true;
			}
		});
	}

	private void initTitle(View view) {
		ImageButton leftBtn = (ImageButton) view.findViewById(R.id.nav_left);
		leftBtn.setImageDrawable(getResources().getDrawable(R.drawable.selector_left_arrow));
		leftBtn.setOnClickListener(this);
		ImageButton rightBtn = (ImageButton) view.findViewById(R.id.nav_right);
		rightBtn.setBackgroundResource(R.drawable.selector_add_friend);
		rightBtn.setOnClickListener(this);
		mTitleMiddleView = view.findViewById(R.id.middle);
		mOnlineStateView = view.findViewById(R.id.online_state);
		mOnlineStateView.setVisibility(View.VISIBLE);
		TextView titleTxt = (TextView) view.findViewById(R.id.title);
		// Each tap builds a new NET_STATE pop view with no target; its listener, set after show,
		// swaps the state icon between the online and offline drawables.
		mTitleMiddleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendPopView popView = new FriendPopView(getActivity(), v, FriendPopView.PopState.NET_STATE.name(), null, mAdapter);
				popView.show();
				FriendPopView.NetStateListener netStateListener = new FriendPopView.NetStateListener() {
					@Override
					public void changeState(boolean online) {
						if (online) {
							mOnlineStateView.setBackgroundResource(R.drawable.status_online);
						} else {
							mOnlineStateView.setBackgroundResource(R.drawable.status_offline);
						}
					}
				};
				popView.setNetStateListener(netStateListener);
			}
		});
		AccManager.IAccManager accMgr = AccManager.get();
		// With no logged-in user the title keeps the layout's default text.
		if(accMgr.getCurUser() != null)
			titleTxt.setText(accMgr.getCurUser().displayName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.nav_left:
				getActivity().onBackPressed();
				break;
			case R.id.nav_right:
				Intent intent = new Intent(getActivity(), SearchFriendActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onResume() {
		// Refreshes only while authenticated; mAdapter is already set because onActivityCreated
		// runs before onResume.
		if (XmppManager.get().isAuthenticated()) {
			mAdapter.refreshList();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Unregisters the adapter's listeners before the fragment is destroyed.
		mAdapter.removeListeners();
		super.onDestroy();
	}
}
