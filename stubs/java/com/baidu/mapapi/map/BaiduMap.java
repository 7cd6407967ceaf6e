// Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays an app adds and the map status (centre, zoom).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike Baidu's BaiduMap, which renders map tiles, this stub draws only the added overlays over
 * an empty view, and the location layer and indoor switches are just stored.
 */
public class BaiduMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView mView;
    private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile MapStatus mStatus = new MapStatus.Builder().build();
    private OnMapLoadedCallback mLoadedCallback;
    private OnMapStatusChangeListener mStatusListener;
    private boolean mMyLocationEnabled;
    private boolean mIndoorEnabled;

    BaiduMap(MapView view) {
        mView = view;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay(this);
        mOverlays.add(overlay);
        invalidate();
        return overlay;
    }

    /** The overlays now on the map, in the order they were added (drawing order). */
    public List<Overlay> getOverlays() {
        return new ArrayList<Overlay>(mOverlays);
    }

    /** Removes every overlay. */
    public void clear() {
        for (Overlay o : mOverlays) {
            o.mMap = null;
        }
        mOverlays.clear();
        invalidate();
    }

    void removeOverlay(Overlay overlay) {
        if (mOverlays.remove(overlay)) {
            overlay.mMap = null;
            invalidate();
        }
    }

    public MapStatus getMapStatus() {
        return mStatus;
    }

    /** Moves the map to the new status at once and tells the status listener (start, change, finish). */
    public void animateMapStatus(MapStatusUpdate update) {
        // Baidu's animateMapStatus moves the map over a short animation; here the status jumps at
        // once, and the listener hears start, change and finish in one call, never the start with
        // a reason.
        mStatus = update.applyTo(mStatus);
        OnMapStatusChangeListener l = mStatusListener;
        if (l != null) {
            l.onMapStatusChangeStart(mStatus);
            l.onMapStatusChange(mStatus);
            l.onMapStatusChangeFinish(mStatus);
        }
        invalidate();
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mLoadedCallback = callback;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mStatusListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setIndoorEnable(boolean enabled) {
        mIndoorEnabled = enabled;
    }

    /** Draws the map as it is now into a bitmap of the map view's size and hands it over on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                int w = mView.getWidth() > 0 ? mView.getWidth() : mView.getResources().getDisplayMetrics().widthPixels;
                int h = mView.getHeight() > 0 ? mView.getHeight() : mView.getResources().getDisplayMetrics().heightPixels;
                Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                mView.drawMap(new Canvas(bm), w, h, true);
                callback.onSnapshotReady(bm);
            }
        });
    }

    void draw(Canvas canvas, int width, int height) {
        Projection projection = new Projection(mStatus, width, height);
        for (Overlay o : mOverlays) {
            if (o.mVisible) {
                o.draw(canvas, projection);
            }
        }
    }

    void notifyLoaded() {
        OnMapLoadedCallback cb = mLoadedCallback;
        if (cb != null) {
            cb.onMapLoaded();
        }
    }

    void invalidate() {
        mView.postInvalidate();
    }
}
