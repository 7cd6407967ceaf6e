/*
 * An "about us" screen that shows the installed package's version name. The back button, the
 * software and recommend entries, and the update check are routed through one click handler. The
 * two info screens open as activities flagged with no history, and the update check is posted to a
 * background handler.
 */
package com.dranenix.mobileloc.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.async.BgThreadHandler;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.activities.UsRecommendActivity;
import com.dranenix.mobileloc.activities.UsSoftwareActivity;
import com.dranenix.mobileloc.task.UpdateTask;

public class UsFragment extends Fragment implements View.OnClickListener {
	private final int SHOW_BSNS_CLICK_COUNT = 10;
	private int clickCount = 0;
	private long lastClickTime = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.recommend_fragment, container, false);
		v.findViewById(R.id.software).setOnClickListener(this);
		v.findViewById(R.id.recommend).setOnClickListener(this);
		v.findViewById(R.id.check_update).setOnClickListener(this);
		TextView versionTv = (TextView) v.findViewById(R.id.version);
		// The version text is read from the package info of the running app.
		versionTv.setText(SysUtil.getPkgInfo().versionName);
		initTitle(v);
		return v;
	}

	private void initTitle(View v) {
		ImageButton backBtn = (ImageButton) v.findViewById(R.id.nav_left);
		backBtn.setImageDrawable(getResources().getDrawable(
				R.drawable.selector_left_arrow));
		TextView titleTv = (TextView) v.findViewById(R.id.title);
		v.findViewById(R.id.nav_right).setVisibility(View.GONE);
		titleTv.setText("关于我们");
		backBtn.setOnClickListener(this);
		v.findViewById(R.id.img_pin).setOnClickListener(this);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.nav_left:
			getActivity().onBackPressed();
			break;
		case R.id.software:
			startActivity(UsSoftwareActivity.class);
			break;
		case R.id.recommend:
			startActivity(UsRecommendActivity.class);
			break;
		case R.id.check_update:
			BgThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// UpdateTask is launched from a background thread posted through
					// BgThreadHandler, not from the click thread.
					UpdateTask.launchUpdateTask(getActivity(), true);
				}
			});
			break;
		}

	}

	/**
	 * Overloads the fragment's startActivity with a Class argument. FLAG_ACTIVITY_NO_HISTORY keeps
	 * the opened screen out of the back stack once the user leaves it.
	 */
	private void startActivity(Class<?> c) {
		Intent intent = new Intent(getActivity(), c);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

}
