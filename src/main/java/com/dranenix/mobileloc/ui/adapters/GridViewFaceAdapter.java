package com.dranenix.mobileloc.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dranenix.acmn.utils.andr.SysUtil;

/**
 * One page of faces: cell i shows drawable faceIds[i] and stands for the text faceStrs[i] (null for
 * the delete cell). The item id is the drawable id.
 */
public class GridViewFaceAdapter extends BaseAdapter {
    private Context mContext;
    private int[] mFaceIds;
    private String[] mFaceStrs;

    public GridViewFaceAdapter(Context context, int[] faceIds, String[] faceStrs) {
        mContext = context;
        mFaceIds = faceIds;
        mFaceStrs = faceStrs;
    }

    public String getFaceChar(int position) {
        return mFaceStrs[position];
    }

    @Override
    public int getCount() {
        return mFaceIds.length;
    }

    @Override
    public Object getItem(int position) {
        return mFaceIds[position];
    }

    @Override
    public long getItemId(int position) {
        return mFaceIds[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            iv = new ImageView(mContext);
            // Six cells a row, each square.
            int side = SysUtil.getDisplayMetrics().widthPixels / 6 / 2;
            iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, side));
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        iv.setImageResource(mFaceIds[position]);
        return iv;
    }
}
