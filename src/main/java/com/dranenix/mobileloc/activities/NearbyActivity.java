/*
 * Shows the nearby-friends screen; it only sets the activity_nearby layout on top of
 * AbsVidActivity.
 */
package com.dranenix.mobileloc.activities;

import android.os.Bundle;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;

public class NearbyActivity extends AbsVidActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
	}
}
