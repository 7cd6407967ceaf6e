// Stand-in for the Baidu map SDK's Overlay: something drawn on a BaiduMap; kept by the map until removed.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {
    BaiduMap mMap;
    boolean mVisible = true;

    public void setVisible(boolean visible) {
        mVisible = visible;
        invalidate();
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
