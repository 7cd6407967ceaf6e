/*
 * Calls an activity offers for its sliding menu: get the menu, set the content behind the main
 * view, and show the menu, the secondary menu or the content, or toggle between them.
 */
package com.dranenix.mobileloc.ui.sliding;

import android.view.View;
import android.view.ViewGroup;

public interface SlidingActivityBase {
    public SlidingMenu getSlidingMenu();

    public void setBehindContentView(int id);

    public void setBehindContentView(View v);

    public void setBehindContentView(View v, ViewGroup.LayoutParams params);

    public void setSlidingActionBarEnabled(boolean b);

    public void showMenu();

    public void showSecondaryMenu();

    public void showContent();

    public void toggle();
}
