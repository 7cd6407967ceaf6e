// Stand-in for the Baidu map SDK's Overlay: something drawn on a BaiduMap; kept by the map until removed.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.os.Bundle;

public abstract class Overlay {
    BaiduMap mMap;
    boolean mVisible = true;
    Bundle mExtraInfo;

    public void setVisible(boolean visible) {
        mVisible = visible;
        invalidate();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public Bundle getExtraInfo() {
        return mExtraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        mExtraInfo = extraInfo;
    }

    /** Takes this overlay off its map. */
    public void remove() {
        BaiduMap map = mMap;
        if (map != null) {
            map.removeOverlay(this);
        }
    }

    void invalidate() {
        BaiduMap map = mMap;
        if (map != null) {
            map.invalidate();
        }
    }

    abstract void draw(Canvas canvas, Projection projection);
}
