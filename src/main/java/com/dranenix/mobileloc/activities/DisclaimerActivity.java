/*
 * Shows the disclaimer layout under a title bar whose left arrow closes the screen and whose right
 * button is hidden.
 */
package com.dranenix.mobileloc.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;

public class DisclaimerActivity extends AbsVidActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);
		initTitle();
	}
	
	private void initTitle() {
		ImageButton back = (ImageButton) findViewById(R.id.nav_left);
		back.setImageDrawable(getResources().getDrawable(
				R.drawable.selector_left_arrow));
		back.setOnClickListener(this);
		findViewById(R.id.nav_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title)).setText("免责声明");
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.nav_left:
			finish();
			break;
			default: break;
		}
	}
	/**
	 * Back only finishes this activity, the same as the title-bar arrow.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	
}
