// Stand-in for the Baidu map SDK's Marker: an icon standing on a map point (bottom centre of the icon).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    LatLng mPosition;
    BitmapDescriptor mIcon;
    boolean mDraggable;

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("marker's position can not be null");
        mPosition = position;
        invalidate();
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        invalidate();
    }

    @Override
    void draw(Canvas canvas, Projection projection) {
        PointF p = projection.toScreen(mPosition);
        Bitmap bm = mIcon == null ? null : mIcon.getBitmap();
        if (bm != null && !bm.isRecycled()) {
            canvas.drawBitmap(bm, p.x - bm.getWidth() / 2f, p.y - bm.getHeight(), null);
        } else {
            // No icon: a plain red pin head.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFFE53935);
            canvas.drawCircle(p.x, p.y - 12, 10, paint);
        }
    }
}
