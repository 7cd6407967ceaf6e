// Stand-in for the Baidu map SDK's PolylineOptions: points, width (px) and colour of a line.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    List<LatLng> mPoints;
    int mWidth = 5;
    int mColor = 0xFF000000;

    public PolylineOptions points(List<LatLng> points) {
        if (points == null || points.size() < 2) throw new IllegalArgumentException("points count can not less than 2");
        mPoints = new ArrayList<LatLng>(points);
        return this;
    }

    public PolylineOptions width(int width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    @Override
    Overlay createOverlay() {
        if (mPoints == null) throw new IllegalArgumentException("when you add polyline, you must set the points");
        Polyline line = new Polyline();
        line.mPoints = mPoints;
        line.mWidth = mWidth;
        line.mColor = mColor;
        return line;
    }
}
