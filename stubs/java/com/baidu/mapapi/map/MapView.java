// Stand-in for the Baidu map SDK's MapView: a plain view that draws a tile grid and the BaiduMap's overlays, with zoom buttons.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.File;

public class MapView extends FrameLayout {
    private static String sCustomStylePath;
    private static boolean sCustomEnabled;

    private final BaiduMap mMap = new BaiduMap(this);
    private ZoomControls mZoomControls;
    private boolean mLoaded;
    private final Paint mGridPaint = new Paint();

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        // Only whether the style file exists is checked, to pick a dark palette; its contents are
        // never read, whereas the SDK applies the style the file describes.
        boolean night = sCustomEnabled && sCustomStylePath != null && new File(sCustomStylePath).exists();
        setBackgroundColor(night ? 0xFF1E2530 : 0xFFF1EEE6);
        mGridPaint.setColor(night ? 0xFF2C3542 : 0xFFDDD8CC);
        mGridPaint.setStrokeWidth(1);
        // Child 0: the map's logo label; child 1: the zoom buttons.
        TextView logo = new TextView(context);
        logo.setText("MAP");
        logo.setTextColor(0xFF7A8BA0);
        addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
        mZoomControls = new ZoomControls(context);
        mZoomControls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.animateMapStatus(new MapStatusUpdate(null, mMap.getMapStatus().zoom + 1));
            }
        });
        mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.animateMapStatus(new MapStatusUpdate(null, mMap.getMapStatus().zoom - 1));
            }
        });
        addView(mZoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
    }

    public static void setCustomMapStylePath(String path) {
        sCustomStylePath = path;
    }

    public static void setMapCustomEnable(boolean enable) {
        sCustomEnabled = enable;
    }

    public BaiduMap getMap() {
        return mMap;
    }

    public void showZoomControls(boolean show) {
        mZoomControls.setVisibility(show ? VISIBLE : GONE);
    }

    public void onResume() {
        invalidate();
    }

    /**
     * Does nothing here, while the SDK's MapView pauses its map rendering on this call.
     */
    public void onPause() {
    }

    public void onDestroy() {
        mMap.clear();
        mMap.setOnMapLoadedCallback(null);
        mMap.setOnMapStatusChangeListener(null);
    }

    public void onSaveInstanceState(Bundle outState) {
        MapStatus status = mMap.getMapStatus();
        outState.putDouble("com.baidu.mapapi.map.lat", status.target.latitude);
        outState.putDouble("com.baidu.mapapi.map.lng", status.target.longitude);
        outState.putFloat("com.baidu.mapapi.map.zoom", status.zoom);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mLoaded && right > left && bottom > top) {
            mLoaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    mMap.notifyLoaded();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMap(canvas, getWidth(), getHeight(), false);
    }

    /** Draws the grid and the overlays, and for a snapshot the background first. */
    void drawMap(Canvas canvas, int width, int height, boolean withBackground) {
        if (withBackground && getBackground() != null) {
            getBackground().setBounds(0, 0, width, height);
            getBackground().draw(canvas);
        }
        // A 256-px line grid that moves with the centre stands in for the map tiles the SDK draws.
        Projection projection = new Projection(mMap.getMapStatus(), width, height);
        for (float x = projection.gridOffsetX(); x < width; x += 256) {
            canvas.drawLine(x, 0, x, height, mGridPaint);
        }
        for (float y = projection.gridOffsetY(); y < height; y += 256) {
            canvas.drawLine(0, y, width, y, mGridPaint);
        }
        mMap.draw(canvas, width, height);
    }
}
