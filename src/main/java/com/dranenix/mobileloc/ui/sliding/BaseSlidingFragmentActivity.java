package com.dranenix.mobileloc.ui.sliding;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dranenix.acmn.abs.AbsBaseActivity;

/**
 * An activity whose content lies above a {@link SlidingMenu}: what it sets or adds as content goes
 * into the menu's above view, and {@link #setBehindContentView} gives the menu behind it. The menu
 * is the window's content from the first setContentView on, so views of both (e.g. a fragment
 * container in the behind view) can be found from onCreate on.
 */
public class BaseSlidingFragmentActivity extends AbsBaseActivity implements SlidingActivityBase {
	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	private ViewGroup.LayoutParams matchParent() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private void installMenu() {
		if (mSlidingMenu.getParent() == null) {
			super.setContentView(mSlidingMenu, matchParent());
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, matchParent());
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		installMenu();
		mSlidingMenu.setContent(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		installMenu();
		mSlidingMenu.addContent(view, params);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void setBehindContentView(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setBehindContentView(View v) {
		setBehindContentView(v, matchParent());
	}

	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		installMenu();
		mSlidingMenu.setMenu(v, params);
	}

	/** These screens have no action bar: the content slides alone either way. */
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/** The menu has one side only: the same as {@link #showMenu()}. */
	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showMenu();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}
}
