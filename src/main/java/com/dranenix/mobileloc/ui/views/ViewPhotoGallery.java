/*
 * Makes each fling move exactly one photo. It does this by turning the fling into a left or right
 * d-pad key press, instead of a scroll driven by speed.
 */
package com.dranenix.mobileloc.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A gallery of full-screen photos: a fling moves one photo on or back.
 */
@SuppressWarnings("deprecation")
public class ViewPhotoGallery extends Gallery {

	public ViewPhotoGallery(Context context) {
		super(context);
	}

	public ViewPhotoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A positive velocityX, a swipe to the right, shows the previous photo.
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
}
