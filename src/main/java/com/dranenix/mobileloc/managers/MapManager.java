/*
 * Shows a Baidu map with a blue-dot marker for the user, one avatar-and-name marker per friend,
 * and extra overlays added freely; it also runs reverse geocoding. One process-wide instance from
 * get(ctx) owns the MapView, and the host places that view and forwards onPause, onResume and
 * destroy to it. A friend's marker is refreshed from a location whose extras carry a uid. The user
 * data and avatar are prepared off the main thread, then a posted step builds or reuses that uid's
 * CustomView, snapshots it into the marker icon and moves the marker. Friend views and friend
 * markers share the same uid keys, and clearViews and destroy empty both.
 */
package com.dranenix.mobileloc.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.dranenix.acmn.utils.andr.PixUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.inner.XmppUtil;

import org.jivesoftware.smack.packet.Presence;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 地图管理类(百度地图)
 * Holds the map view, the own marker, the friends' markers by uid (each with its CustomView and
 * last location) and the extra overlays (fences, routes); only MainActivity creates it.
 */
public class MapManager {
    /**
     * Lowest zoom that animateTo ends at; a map already zoomed in closer keeps its zoom.
     */
    private static final float FOCUS_ZOOM = 16f;
    private static MapManager sInstance;

    private final Context mCtx;
    private final MapView mMapView;
    private final BaiduMap mBaiduMap;
    private final GeoCoder mGeoCoder;
    private CustomView mMyView;
    private Marker mMyMarker;
    private final Map<String, CustomView> mFriendViews = new ConcurrentHashMap<String, CustomView>();
    private final Map<String, Marker> mFriendMarkers = new ConcurrentHashMap<String, Marker>();
    private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();

    /**
     * The context from the first call is kept for the instance's whole life and builds the MapView
     * and every marker view. Later calls ignore their argument until destroy clears the instance.
     */
    public static synchronized MapManager get(Context ctx) {
        if (sInstance == null) {
            sInstance = new MapManager(ctx);
        }
        return sInstance;
    }

    /**
     * Lets callers check for a map without creating one, since get would build a new MapView.
     */
    public static synchronized boolean isInstantiated() {
        return sInstance != null;
    }

    private MapManager(Context ctx) {
        mCtx = ctx;
        mMapView = new MapView(ctx);
        mBaiduMap = mMapView.getMap();
        // One geocoder per instance: its listener must be set through
        // setOnGetGeoCodeResultListener before reverseGeoCode results can be received.
        mGeoCoder = GeoCoder.newInstance();
    }

    public View getMapView() {
        return mMapView;
    }

    /**
     * 地图移动到指定位置
     *
     * @param uid 好友uid, 自己为null
     */
    public void animateTo(String uid, Location loc) {
        LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
        // Zooms in only, never out: from zoom 12 the map goes to max(12, 16) = 16, while from zoom
        // 18 it stays at 18.
        float zoom = Math.max(mBaiduMap.getMapStatus().zoom, FOCUS_ZOOM);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(ll, zoom));
    }

    /**
     * 刷新自己的位置标记(主线程)
     */
    public void refreshMyView(Location loc) {
        // The own marker's view is built once, as a 20dp blue dot with a 3dp white ring above the
        // label 我.
        if (mMyView == null) {
            mMyView = new CustomView(mCtx);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xFF1E88E5);
            dot.setStroke(PixUtil.dp2px(3), 0xFFFFFFFF);
            dot.setSize(PixUtil.dp2px(20), PixUtil.dp2px(20));
            mMyView.avatar.setImageDrawable(dot);
            mMyView.name.setText("我");
        }
        // Stored on the view so that readers of CustomView.loc see the latest position.
        mMyView.loc = loc;
        LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
        // The icon is a snapshot of the view taken when the marker is added, so later calls only
        // move the marker; this is enough because this view's look never changes.
        if (mMyMarker == null) {
            mMyMarker = (Marker) mBaiduMap.addOverlay(new MarkerOptions().position(ll)
                    .icon(BitmapDescriptorFactory.fromView(mMyView)));
        } else {
            mMyMarker.setPosition(ll);
        }
    }

    /**
     * 好友在地图上的view, 没有时为null
     */
    public CustomView getViewByTag(String uid) {
        // A null uid (the user's own, as in animateTo) returns null without a lookup, because the
        // concurrent map rejects null keys.
        return uid == null ? null : mFriendViews.get(uid);
    }

    /**
     * 刷新好友位置标记: uid取自位置的extras("com.dranenix.extra.UID"); 头像在线时为彩色, 否则为灰色.
     * 可在任意线程调用, 用户信息在后台线程获取, 标记在主线程更新.
     */
    public void refreshFriendView(final Location loc) {
        // A location with no extras, or with no uid in them, changes nothing.
        final String uid = loc.getExtras() == null ? null : loc.getExtras().getString("com.dranenix.extra.UID");
        if (uid == null) {
            return;
        }
        Runnable work = new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread, so the user lookup, the presence check and the bitmap
                // scaling stay off the main thread. An unknown user leaves the map unchanged.
                final User user = AccManager.get().getUserInfo(uid);
                if (user == null) {
                    return;
                }
                Bitmap avatar = AvatarUtil.getBitmapFromUser(user, false);
                // Offline friends, and every friend while there is no connection, get a gray
                // avatar.
                if (!isOnline(uid)) {
                    avatar = AvatarUtil.toGrayBitmap(avatar);
                }
                final Bitmap shownAvatar = AvatarUtil.toRoundCorner(AvatarUtil.zoomImage(avatar,
                        PixUtil.dp2px(40), PixUtil.dp2px(40)));
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dropped if destroy ran after the post or a new instance replaced this
                        // one, so nothing is added to a destroyed map.
                        if (sInstance != MapManager.this) {
                            return;
                        }
                        CustomView view = mFriendViews.get(uid);
                        if (view == null) {
                            view = new CustomView(mCtx);
                            mFriendViews.put(uid, view);
                        }
                        view.loc = loc;
                        view.avatar.setImageBitmap(shownAvatar);
                        view.name.setText(user.displayName());
                        // Re-snapshotted on every update, because the marker holds a bitmap and
                        // not the live view; changing the view alone would not show on the map.
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromView(view);
                        LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
                        Marker marker = mFriendMarkers.get(uid);
                        if (marker == null) {
                            marker = (Marker) mBaiduMap.addOverlay(new MarkerOptions().position(ll)
                                    .icon(icon));
                            mFriendMarkers.put(uid, marker);
                        } else {
                            marker.setPosition(ll);
                            marker.setIcon(icon);
                        }
                    }
                });
            }
        };
        // On the main thread the work moves to the pool; on any other thread it runs in place,
        // since it is already off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPool.execute(work);
        } else {
            work.run();
        }
    }

    /**
     * Only an available presence counts as online; a runtime failure while reading the roster
     * counts as offline.
     */
    private boolean isOnline(String uid) {
        try {
            Presence presence = XmppManager.get().conn().getRoster().getPresence(XmppUtil.buildJid(uid));
            return presence.getType() == Presence.Type.available;
        } catch (RuntimeException e) {
            // not connected
            VLog.w("test", e);
            return false;
        }
    }

    /**
     * 清除地图上所有好友
     */
    public void clearViews() {
        // Runs on the main thread, where friend markers are added, so it doesn't interleave with a
        // posted friend update. A later refreshFriendView adds that friend again.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Marker marker : mFriendMarkers.values()) {
                    marker.remove();
                }
                mFriendMarkers.clear();
                mFriendViews.clear();
            }
        });
    }

    /**
     * 添加覆盖物(围栏、足迹等), 好友和自己的标记除外
     */
    public void addOverlay(OverlayOptions options) {
        // Only overlays added here are tracked, so clearOverlays never removes the own marker or
        // the friends' markers.
        mOverlays.add(mBaiduMap.addOverlay(options));
    }

    /**
     * 清除addOverlay添加的覆盖物
     */
    public void clearOverlays() {
        for (Overlay overlay : mOverlays) {
            overlay.remove();
        }
        mOverlays.clear();
    }

    public void setOnGetGeoCodeResultListener(AbsOnGetGeoCoderResultListener listener) {
        mGeoCoder.setOnGetGeoCodeResultListener(listener);
    }

    /**
     * 反地理编码, 结果交给setOnGetGeoCodeResultListener设定的监听器
     */
    public void reverseGeoCode(Location loc) {
        // Returns at once; the result arrives later through the listener given to
        // setOnGetGeoCodeResultListener.
        mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(
                new LatLng(loc.getLatitude(), loc.getLongitude())));
    }

    /**
     * 地图截图
     */
    public void snapshot(BaiduMap.SnapshotReadyCallback callback) {
        mBaiduMap.snapshot(callback);
    }

    public void onPause() {
        mMapView.onPause();
    }

    public void onResume() {
        mMapView.onResume();
    }

    /**
     * Clearing sInstance under the same lock as get makes the next get build a fresh manager, and
     * friend updates still pending from this one see the change and stop.
     */
    public void destroy() {
        mGeoCoder.destroy();
        mMapView.onDestroy();
        mFriendMarkers.clear();
        mFriendViews.clear();
        mOverlays.clear();
        synchronized (MapManager.class) {
            sInstance = null;
        }
    }

    /**
     * 地图上的标记view(头像和名字), loc为其位置
     */
    public static class CustomView extends LinearLayout {
        /**
         * Public so that callers of getViewByTag can read the position that the friend's marker
         * shows.
         */
        public Location loc;
        final ImageView avatar;
        final TextView name;

        public CustomView(Context ctx) {
            super(ctx);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            avatar = new ImageView(ctx);
            addView(avatar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            name = new TextView(ctx);
            name.setTextColor(0xFFFFFFFF);
            name.setTextSize(12);
            name.setPadding(PixUtil.dp2px(4), 0, PixUtil.dp2px(4), 0);
            GradientDrawable bg = new GradientDrawable();
            // The label is white 12sp text on a translucent dark background with rounded corners.
            bg.setColor(0xCC37474F);
            bg.setCornerRadius(PixUtil.dp2px(4));
            name.setBackground(bg);
            addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * 反地理编码结果监听
     */
    public static abstract class AbsOnGetGeoCoderResultListener implements OnGetGeoCoderResultListener {
        /**
         * Reverse results are ignored unless a subclass overrides this; a subclass must do so to
         * receive what reverseGeoCode returns.
         */
        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        }
    }
}
