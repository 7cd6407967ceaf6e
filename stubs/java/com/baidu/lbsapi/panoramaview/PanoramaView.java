// Stand-in for the Baidu panorama SDK's PanoramaView: a plain view; a street view "exists" within 3 km of a place in the geocoder stand-in's table, drawn as sky, street and the place name.
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.PlaceTable;

/**
 * Unlike Baidu's PanoramaView, which shows street-view imagery from Baidu's service, this stub
 * loads no images: coverage is the distance to a local place table, it paints flat sky and street
 * with the place name, ignores the image level, and does nothing on onResume and onPause.
 */
public class PanoramaView extends View {
    public enum ImageDefinition {
        ImageDefinitionMiddle
    }

    private static final double COVERAGE_METERS = 3000;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PanoramaViewListener mListener;
    private ImageDefinition mLevel = ImageDefinition.ImageDefinitionMiddle;
    private String mPlace;

    public PanoramaView(Context context) {
        super(context);
    }

    public PanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPanoramaImageLevel(ImageDefinition level) {
        mLevel = level;
    }

    public void setPanoramaViewListener(PanoramaViewListener listener) {
        mListener = listener;
    }

    /** Loads the view at a point (longitude first); the listener hears begin, then end or error. */
    public void setPanorama(double lon, double lat) {
        final LatLng point = new LatLng(lat, lon);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                PanoramaViewListener l = mListener;
                if (l != null) l.onLoadPanoramaBegin();
                if (PlaceTable.distanceToNearest(point) <= COVERAGE_METERS) {
                    mPlace = PlaceTable.nearestAddress(point);
                    invalidate();
                    if (l != null) l.onLoadPanoramaEnd("{\"name\":\"" + mPlace + "\"}");
                } else {
                    mPlace = null;
                    invalidate();
                    if (l != null) l.onLoadPanoramaError("no panorama at " + point);
                }
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void destroy() {
        mListener = null;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        mPaint.setColor(0xFF9CCBF0);
        canvas.drawRect(0, 0, w, h * 0.55f, mPaint);
        mPaint.setColor(0xFF8D8D8D);
        canvas.drawRect(0, h * 0.55f, w, h, mPaint);
        if (mPlace != null) {
            mPaint.setColor(0xFF000000);
            mPaint.setTextSize(h / 12f);
            canvas.drawText(mPlace, 16, h * 0.5f, mPaint);
        }
    }
}
