// Stand-in for the Baidu map SDK's Circle: a circle of a radius in metres around a map point.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

/**
 * Unlike Baidu's Circle, with setters for centre, radius, fill and stroke, this stub only has
 * getters.
 */
public final class Circle extends Overlay {
    LatLng mCenter;
    int mRadius;
    int mFillColor;
    Stroke mStroke;

    public LatLng getCenter() {
        return mCenter;
    }

    public int getRadius() {
        return mRadius;
    }

    @Override
    void draw(Canvas canvas, Projection projection) {
        PointF c = projection.toScreen(mCenter);
        float r = projection.metersToPixels(Math.abs(mRadius), mCenter.latitude);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mFillColor);
        canvas.drawCircle(c.x, c.y, r, paint);
        if (mStroke != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mStroke.strokeWidth);
            paint.setColor(mStroke.color);
            canvas.drawCircle(c.x, c.y, r, paint);
        }
    }
}
