/*
 * Builds the recommended-apps screen: a title bar with only a back button, an entry that opens the
 * app wall, and a banner. AdManager shows both the wall and the banner.
 */
package com.dranenix.mobileloc.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.managers.AdManager;

/**
 * 精品推荐: recommended apps, i.e. the ad SDK's app wall, with a banner as the backend's flags allow.
 */
public class UsRecommendActivity extends AbsVidActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_us_recommend);
		ImageButton back = (ImageButton) findViewById(R.id.nav_left);
		back.setOnClickListener(this);
		// The right-hand bar button has no role on this screen, so it is hidden.
		findViewById(R.id.nav_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title)).setText("精品推荐");
		findViewById(R.id.app_wall).setOnClickListener(this);
		AdManager.get().showBannerAd(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_left:
			// Back takes the same path as the system back key.
			onBackPressed();
			break;
		case R.id.app_wall:
			AdManager.get().showAdWall(this);
			break;
		}
	}
}
