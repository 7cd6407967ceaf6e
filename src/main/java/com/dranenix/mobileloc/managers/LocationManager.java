/*
 * Wraps one Baidu LocationClient in a singleton that is made on first use. The constructor reads
 * the interval preference, turns GPS on and registers one callback. That callback turns each fix
 * into an android Location, stores it as current and passes it to every listener. start and
 * requestLocation begin fixes, setLocationInterval changes the span on the same option object, and
 * uploadLocation sends a fix to the server on the thread pool. destroy stops the client and drops
 * the singleton, so the next get() builds a new client.
 */
package com.dranenix.mobileloc.managers;

import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.utils.GeoUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 自身定位管理类(百度定位)
 * Fixes arrive on the main thread every location interval (pref "com.dranenix.pref.LOC_FREQUENCY",
 * 30 s by default) and go to every listener; the newest one is kept as the current location.
 */
public class LocationManager {
    /**
     * 30,000 ms, used when the preference holds -1.
     */
    private static final int DEFAULT_INTERVAL = 30 * 1000;
    private static LocationManager sInstance;

    private final LocationClient mLocClient;
    private final LocationClientOption mOption = new LocationClientOption();
    /**
     * Copy-on-write lets a listener add or remove itself inside onLocationChanged without
     * disturbing the loop that is calling it.
     */
    private final List<AbsLocationListener> mListeners = new CopyOnWriteArrayList<AbsLocationListener>();
    /**
     * Volatile because the callback writes it while other threads may read it.
     */
    private volatile Location mCurLocation;

    public static synchronized LocationManager get() {
        if (sInstance == null) {
            sInstance = new LocationManager();
        }
        return sInstance;
    }

    private LocationManager() {
        mLocClient = new LocationClient(VLib.app());
        int interval = SysUtil.getIntPref("com.dranenix.pref.LOC_FREQUENCY");
        mOption.setOpenGps(true);
        mOption.setScanSpan(interval == -1 ? DEFAULT_INTERVAL : interval);
        mLocClient.setLocOption(mOption);
        mLocClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                Location location = GeoUtil.bdLocation2Location(bdLocation);
                mCurLocation = location;
                for (AbsLocationListener listener : mListeners) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    public void start() {
        // Skipping start on a running client avoids starting it twice.
        if (!mLocClient.isStarted()) {
            mLocClient.start();
        }
    }

    public void stop() {
        mLocClient.stop();
    }

    /**
     * 请求一次定位, 未启动时先启动
     */
    public void requestLocation() {
        // On a stopped client, starting it stands in for the one-off request.
        if (!mLocClient.isStarted()) {
            mLocClient.start();
        } else {
            mLocClient.requestLocation();
        }
    }

    /**
     * 设置定位间隔(毫秒)
     */
    public void setLocationInterval(int intervalMs) {
        // The shared option object is changed and handed to the client again, so later fixes use
        // the new span.
        mOption.setScanSpan(intervalMs);
        mLocClient.setLocOption(mOption);
    }

    /**
     * 当前位置, 还未定位到时为null
     */
    public Location getCurLocation() {
        return mCurLocation;
    }

    public void addListener(AbsLocationListener listener) {
        // Without this check a listener added twice would get every fix twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(AbsLocationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * 上传位置(在线程池中进行, 失败只记日志)
     */
    public void uploadLocation(final Location location) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpManager.get().uploadLocation(location);
                } catch (VidException e) {
                    // Failures are only logged; the caller is never told whether the upload
                    // worked.
                    VLog.e("test", e);
                }
            }
        });
    }

    public void destroy() {
        mLocClient.stop();
        mListeners.clear();
        // This takes the same class lock as the static synchronized get(), so get() never sees a
        // half-cleared instance.
        synchronized (LocationManager.class) {
            sInstance = null;
        }
    }

    public static abstract class AbsLocationListener {
        public abstract void onLocationChanged(Location location);
    }
}
