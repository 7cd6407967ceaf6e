// Stand-in for the Baidu map SDK's CoordinateConverter: converts GCJ-02 ("COMMON") coordinates to BD-09.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType {
        COMMON
    }

    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private CoordType mFrom;
    private LatLng mCoord;

    public CoordinateConverter from(CoordType from) {
        mFrom = from;
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        mCoord = coord;
        return this;
    }

    /** The converted point, or null when no source type or point was given. */
    public LatLng convert() {
        if (mFrom == null || mCoord == null) return null;
        // The published GCJ-02 to BD-09 offset: a small rotation and shift around the origin.
        double x = mCoord.longitude, y = mCoord.latitude;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }
}
