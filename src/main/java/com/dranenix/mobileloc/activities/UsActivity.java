/*
 * Hosts UsFragment as the whole content of the screen.
 */
package com.dranenix.mobileloc.activities;

import android.os.Bundle;

import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.fragments.UsFragment;

/**
 * 关于我们: the screen of UsFragment.
 */
public class UsActivity extends AbsVidActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation the fragment manager restores the fragment itself, so it is added
		// only on a fresh start to avoid a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new UsFragment()).commit();
		}
	}
}
