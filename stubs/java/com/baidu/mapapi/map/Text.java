// Stand-in for the Baidu map SDK's Text overlay: a text label centred on a map point.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public final class Text extends Overlay {
    String mText;
    LatLng mPosition;
    int mBgColor;
    int mFontSize;
    int mFontColor;
    float mRotate;

    public String getText() {
        return mText;
    }

    @Override
    void draw(Canvas canvas, Projection projection) {
        PointF p = projection.toScreen(mPosition);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(mFontSize);
        float w = paint.measureText(mText);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.save();
        canvas.rotate(mRotate, p.x, p.y);
        if ((mBgColor >>> 24) != 0) {
            Paint bg = new Paint();
            bg.setColor(mBgColor);
            canvas.drawRect(p.x - w / 2 - 4, p.y + fm.ascent - 2, p.x + w / 2 + 4, p.y + fm.descent + 2, bg);
        }
        paint.setColor(mFontColor);
        canvas.drawText(mText, p.x - w / 2, p.y, paint);
        canvas.restore();
    }
}
