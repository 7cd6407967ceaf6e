// Part of the Baidu map SDK stand-in (no SDK counterpart): Web-Mercator projection of a map status onto a view.
package com.baidu.mapapi.map;

import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

final class Projection {
    private static final double TILE = 256;
    private final double mWorld;
    private final double mCx, mCy;
    private final int mW, mH;

    Projection(MapStatus status, int width, int height) {
        mWorld = TILE * Math.pow(2, status.zoom);
        mCx = worldX(status.target.longitude);
        mCy = worldY(status.target.latitude);
        mW = width;
        mH = height;
    }

    private double worldX(double lon) {
        return (lon + 180.0) / 360.0 * mWorld;
    }

    private double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * mWorld;
    }

    PointF toScreen(LatLng ll) {
        return new PointF((float) (worldX(ll.longitude) - mCx + mW / 2.0), (float) (worldY(ll.latitude) - mCy + mH / 2.0));
    }

    /** Pixels that a distance of the given metres spans at the given latitude. */
    float metersToPixels(double meters, double lat) {
        double metersPerPixel = Math.cos(Math.toRadians(lat)) * 2 * Math.PI * 6378137.0 / mWorld;
        return (float) (meters / metersPerPixel);
    }

    /** Screen offset of the tile grid, so the background grid moves with the map. */
    float gridOffsetX() {
        return (float) (mW / 2.0 - mCx) % (float) TILE;
    }

    float gridOffsetY() {
        return (float) (mH / 2.0 - mCy) % (float) TILE;
    }
}
