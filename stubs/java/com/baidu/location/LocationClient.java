// Stand-in for the Baidu location SDK's LocationClient: takes fixes from Android's LocationManager (network, and GPS when opened) and delivers the newest one at the scan span.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationClient {
    private static final String VERSION = "stand-in 1.0";
    private final LocationManager mDeviceLocMgr;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile Location mLastFix;
    private volatile boolean mStarted;
    /** A start or request is waiting for the next fix to arrive. */
    private volatile boolean mWaitingForFix;

    private final LocationListener mDeviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLastFix = location;
            if (mWaitingForFix) {
                deliver();
            }
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mStarted) {
                if (mLastFix != null) {
                    deliver();
                }
                scheduleTick();
            }
        }
    };

    public LocationClient(Context context) {
        mDeviceLocMgr = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public String getVersion() {
        return VERSION;
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
        if (mStarted) {
            mHandler.removeCallbacks(mTick);
            scheduleTick();
        }
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public boolean isStarted() {
        return mStarted;
    }

    /** Starts listening to the device; the first fix is delivered as soon as one is known. */
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mWaitingForFix = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mStarted) {
                    return;
                }
                listen(LocationManager.NETWORK_PROVIDER);
                if (mOption.isOpenGps()) {
                    listen(LocationManager.GPS_PROVIDER);
                }
                if (mLastFix != null && mWaitingForFix) {
                    deliver();
                }
                scheduleTick();
            }
        });
    }

    private void listen(String provider) {
        try {
            mDeviceLocMgr.requestLocationUpdates(provider, 0L, 0f, mDeviceListener, Looper.getMainLooper());
            Location last = mDeviceLocMgr.getLastKnownLocation(provider);
            if (last != null && (mLastFix == null || last.getTime() > mLastFix.getTime())) {
                mLastFix = last;
            }
        } catch (SecurityException e) {
            // No location permission: this provider gives no fixes.
        } catch (IllegalArgumentException e) {
            // The device has no such provider.
        }
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        mWaitingForFix = false;
        mHandler.removeCallbacks(mTick);
        mDeviceLocMgr.removeUpdates(mDeviceListener);
    }

    /**
     * Asks for one fix outside the scan span: delivered on the main thread as soon as one is known.
     * Returns 0, or 1 when the client is not started.
     */
    public int requestLocation() {
        if (!mStarted) {
            return 1;
        }
        mWaitingForFix = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStarted && mWaitingForFix && mLastFix != null) {
                    deliver();
                }
            }
        });
        return 0;
    }

    private void scheduleTick() {
        int span = mOption.getScanSpan();
        if (span >= 1000) {
            mHandler.postDelayed(mTick, span);
        }
    }

    private void deliver() {
        mWaitingForFix = false;
        Location fix = mLastFix;
        BDLocation bd = new BDLocation();
        bd.setLatitude(fix.getLatitude());
        bd.setLongitude(fix.getLongitude());
        for (BDLocationListener l : mListeners) {
            l.onReceiveLocation(bd);
        }
    }
}
