/*
 * Pages are the prepared views themselves: instantiateItem adds the view and returns it as the
 * page key, isViewFromObject compares by identity, and destroyItem removes it. A view must have no
 * parent when added, or addView throws.
 */
package com.dranenix.mobileloc.ui.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the face panel: one prepared view (a grid of faces) per page.
 */
public class FacePageAdapter extends PagerAdapter {
    private List<View> mViews;

    public FacePageAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = mViews.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
