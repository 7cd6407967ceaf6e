package com.elnorex.phonelocation.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.lbsapi.BMapManager;
import com.baidu.lbsapi.MKGeneralListener;
import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.baidu.mapapi.NetworkUtil;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.gson.Gson;
import com.elnorex.ad.utils.HttpUtil;
import com.elnorex.phonelocation.R;
import com.elnorex.phonelocation.bean.LocationResponseBean;
import com.elnorex.phonelocation.bean.PhoneAddressBean;
import com.elnorex.phonelocation.help.NumberAddressDao;
import com.elnorex.phonelocation.interacter.CacheInteracter;
import com.elnorex.phonelocation.net.PayDao;
import com.elnorex.phonelocation.util.DensityUtil;
import com.elnorex.phonelocation.util.T;
import com.elnorex.phonelocation.util.TimeUtils;

import java.lang.ref.WeakReference;

/**
 * Shows where a phone number was last located on a Baidu map, with a blinking marker and an
 * optional street panorama. A precise location comes from PayDao; when there is none, the number's
 * home region is geocoded instead.
 */
public class LocationActivity extends BaseActivity implements BaiduMap.OnMapLoadedCallback,
        BaiduMap.OnMapStatusChangeListener, PanoramaViewListener {
    public static final int SHOW_PROGRESS = 3;
    public static final int HIDE_PROGRESS = 4;
    public static final int SHOW_LOCATION = 5;
    public static final int SHOW_UNFIND_DIALOG = 7;
    public static final String EXTRA_PHONE_NUMBER = "extra_bean";
    private static final int REQUEST_LOCATION = 100;
    private static final String[] PERMISSIONS_LOCATION = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"};
    public static final int REQUEST_SEARCH = 1000;
    private MapView mMapView = null;
    private PanoramaView mPanoramaView;
    private WebView mWebPanorama;
    private LocationResponseBean.LocationInfo locationBean;
    private BaiduMap mBaiduMap;
    private Overlay pointOverlay;
    private LatLng textOverlayLatLng;
    public static final int UNFIND_ADDRESS = 8;
    private int count = 0;
    private LinearLayout llContainer;
    private UIHandler uiHandler;

    /**
     * The extra named EXTRA_PHONE_NUMBER carries a plain phone-number String.
     */
    public static void startIntent(Context context, String phoneNumber) {
        Intent i = new Intent(context, LocationActivity.class);
        i.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        context.startActivity(i);
    }

    /**
     * One blink tick, which reschedules itself every 1000 ms. An odd count shows the marker and an
     * even count hides it: count 1 visible, 2 hidden, 3 visible. The loop stops only when
     * removeCallbacksAndMessages clears the queue. It needs pointOverlay to be set, and
     * showLocation always adds it before the first tick.
     */
    private void sendDelay() {
        ++count;
        pointOverlay.setVisible(count % 2 == 0 ? false : true);
        uiHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private String phoneNumber;
    public static final int SHOW_CACHE_LOCATION = 6;

    @Override
    public void initView() {
        uiHandler = new UIHandler(this);
        showBack();
        setTitle("定位位置");
        llContainer = findViewById(R.id.ll);
        if (getIntent() != null) {
            phoneNumber = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
        }
        // The panorama manager is initialised before the panorama view is configured below.
        BMapManager mapManager = new BMapManager(getApplicationContext());
        mapManager.init(new MKGeneralListener() {
            @Override
            public void onGetPermissionState(int iError) {

            }
        });
        mPanoramaView = findViewById(R.id.panorama);
        mPanoramaView.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionMiddle);
        mPanoramaView.setPanoramaViewListener(this);
        mMapView = findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(false);
        mBaiduMap.setIndoorEnable(false);
        mBaiduMap.setOnMapLoadedCallback(this);
        mBaiduMap.setOnMapStatusChangeListener(this);
        getLocationData();
    }


    private void getLocationData() {
        // Without a network the screen closes at once.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(context, "请连接网络", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Each callback only posts to uiHandler, so all view work runs on the main thread,
        // whichever thread PayDao calls back on.
        PayDao.getInstance().setActivity(this).setLocationCallback(new PayDao.LocationCallback() {
            @Override
            public void onStart() {
                uiHandler.sendEmptyMessage(SHOW_PROGRESS);
            }

            @Override
            public void onError(String msg) {
                // Progress is hidden before the dialog offering the home-region fallback appears.
                uiHandler.sendEmptyMessage(HIDE_PROGRESS);
                uiHandler.sendEmptyMessage(SHOW_UNFIND_DIALOG);
            }

            @Override
            public void onLocationQuerySuccess(LocationResponseBean.LocationInfo bean) {
                Message msg = new Message();
                msg.what = SHOW_LOCATION;
                msg.obj = bean;
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onStop() {
                uiHandler.sendEmptyMessage(HIDE_PROGRESS);
            }
        }).locationQuery(phoneNumber);
    }

    /**
     * A null info means the query gave no precise location, so the number's home region is looked
     * up and geocoded instead.
     */
    private void initLocation(LocationResponseBean.LocationInfo info) {
        if (info != null) {
            locationBean = info;
            // Both strings must parse as doubles, or NumberFormatException is thrown on the UI
            // thread.
            textOverlayLatLng = new LatLng(Double.parseDouble(locationBean.getLatitude()), Double.parseDouble(locationBean.getLongitude()));
            showLocation();
        }
        else{
            findLatLngFromPhoneAddress(NumberAddressDao.getLocation(phoneNumber,context.getPackageName()),phoneNumber);
        }
    }

    /**
     * The dialog cannot be cancelled. The user must either locate the home region or leave the
     * screen.
     */
    private void unfindLocationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("该号码未使用过本软件，无法精确定位，是否定位到该号码归属地？")
                .setPositiveButton("定位归属地", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phoneAddress = NumberAddressDao.getLocation(phoneNumber, context.getPackageName());
                        findLatLngFromPhoneAddress(phoneAddress, phoneNumber);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void findLatLngFromPhoneAddress(final String phoneAddress,final  String phoneNumber) {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if(uiHandler==null){
            return;
        }
        uiHandler.sendEmptyMessage(SHOW_PROGRESS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once, as onDestroy may null the field while the request runs.
                UIHandler handler = uiHandler;
                try {
                    // Returns if the activity was destroyed before the thread started running.
                    if(handler==null){
                        return;
                    }
                    String json = HttpUtil.getHttp("http://api.map.baidu.com/geocoder?address=" + phoneAddress + "&output=json&key=YOUR_BAIDU_GEOCODER_KEY&city=%E5%8C%97%E4%BA%AC%E5%B8%82");
                    PhoneAddressBean bean = new Gson().fromJson(json, PhoneAddressBean.class);
                    // Progress is hidden whatever the response is; a status other than "OK" ends
                    // with nothing drawn and no message.
                    handler.sendEmptyMessage(HIDE_PROGRESS);
                    if (bean != null && bean.getResult() != null && "OK".equalsIgnoreCase(bean.getStatus())) {
                        bean.getResult().setPhoneNumber(phoneNumber);
                        PhoneAddressBean.ResultBean.LocationBean locationBean = bean.getResult().getLocation();
                        // The geocoded result carries only coordinates and the phone number. It
                        // replaces any earlier locationBean.
                        LocationActivity.this.locationBean = new LocationResponseBean.LocationInfo().setLatitude(String.valueOf(locationBean.getLat())).setLongitude(String.valueOf(locationBean.getLng())).setPhone(phoneNumber);
                        textOverlayLatLng = new LatLng(Double.parseDouble(LocationActivity.this.locationBean.getLatitude()), Double.parseDouble(LocationActivity.this.locationBean.getLongitude()));
                        // Drawing is handed to the UI thread, because overlays are added on the
                        // map there.
                        handler.sendEmptyMessage(SHOW_CACHE_LOCATION);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(HIDE_PROGRESS);
                    handler.sendEmptyMessage(UNFIND_ADDRESS);
                }
            }
        }).start();
    }


    private void showCacheLocation() {
        showLocation();
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_location;
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // MapView keeps its own state and has to be saved together with the activity's.
        mMapView.onSaveInstanceState(bundle);
    }

    private void mapConfig() {
        // Hides the map view's child at index 1 when it is an image or zoom control. This runs
        // from onMapLoaded, after the map's children exist.
        View child = mMapView.getChildAt(1);
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        mMapView.showZoomControls(false);
    }

    @Override
    public void onMapLoaded() {
        mapConfig();
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {

    }

    /**
     * Map and panorama views get the lifecycle calls before the activity does.
     */
    @Override
    protected void onResume() {
        mMapView.onResume();
        if (mPanoramaView != null) {
            mPanoramaView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        if (mPanoramaView != null) {
            mPanoramaView.onPause();
        }
        super.onPause();
    }

    private void showLocation() {
        if (uiHandler == null) {
            return;
        }
        CacheInteracter cacheInteracter = new CacheInteracter(this);
        // A latitude or longitude of exactly 0 counts as missing and is replaced by the position
        // cached in CacheInteracter.
        if (textOverlayLatLng == null || textOverlayLatLng.latitude == 0 || textOverlayLatLng.longitude == 0) {
            textOverlayLatLng = new LatLng(cacheInteracter.getLatitude(), cacheInteracter.getLongitude());
        }
        //实例化一个地图移动到我的位置
        MapStatus.Builder builder = new MapStatus.Builder();
        // Zoom 18 centres the map at street level on the target.
        builder.target(textOverlayLatLng).zoom(18.0f);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        // Without a bean the map is only centred; no label or marker is drawn and the blink loop
        // is not started.
        if (locationBean == null) {
            return;
        }
        String netName = TextUtils.isEmpty(locationBean.getNet()) ? "" : locationBean.getNet();
        String phoneNumber = locationBean.getPhone();
        // An update time of 0 means unknown and leaves the time blank; otherwise it is formatted
        // as "MM-dd HH:mm".
        String time = locationBean.getUpdateTime() == 0 ? "" : TimeUtils.convertTime(locationBean.getUpdateTime(), "MM-dd HH:mm");
        // The label is number, network name with double quotes stripped, and time, separated by
        // two tabs, on a transparent background.
        OverlayOptions textOverlay = new TextOptions().text(phoneNumber + "\t\t" + netName.replace("\"", "") + "\t\t" + time).bgColor(0x00000000)
                .fontSize(DensityUtil.dp2px(20)).fontColor(0xFFFF00FF).rotate(0)
                .position(textOverlayLatLng);
        BitmapDescriptor markerIcon = BitmapDescriptorFactory
                .fromResource(R.mipmap.round2);
        OverlayOptions markerOptions = new MarkerOptions().position(textOverlayLatLng)
                .icon(markerIcon);
        mBaiduMap.addOverlay(textOverlay);
        pointOverlay = mBaiduMap.addOverlay(markerOptions);
        //开启定时器，从而使得小圆闪烁
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.sendEmptyMessage(0);
    }

    public void panoramaClick(View v) {
        // GONE means the panorama is closed. Any other visibility counts as open.
        if (mPanoramaView.getVisibility() == View.GONE) {
            openPanoramaAnimation();
            showPanoramaView();
        } else {
            closePanoramaAnimation();
            hidePanoramaView();
        }
    }

    private void openPanoramaAnimation() {
        mPanoramaView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.open);
        mPanoramaView.startAnimation(animation);
    }

    private void closePanoramaAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.close);
        mPanoramaView.startAnimation(animation);
    }

    public void hidePanoramaView() {
        mPanoramaView.setVisibility(View.GONE);
        // Hiding also detaches the view from the container; showPanoramaView adds it back.
        llContainer.removeView(mPanoramaView);
    }

    private void showPanoramaView() {
        // Same zero-coordinate fallback as in showLocation.
        if (textOverlayLatLng == null || textOverlayLatLng.latitude == 0 || textOverlayLatLng.longitude == 0) {
            CacheInteracter cacheInteracter = new CacheInteracter(this);
            textOverlayLatLng = new LatLng(cacheInteracter.getLatitude(), cacheInteracter.getLongitude());
        }
        CoordinateConverter converter = new CoordinateConverter();
        // Converts from the COMMON coordinate type into Baidu's coordinate system before the
        // panorama lookup.
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(textOverlayLatLng);
        LatLng desLatLng = converter.convert();
        final double lat = desLatLng.latitude;
        final double lon = desLatLng.longitude;
        if (NetworkUtil.getActiveNetworkInfo(this) == null && !NetworkUtil.isWifiConnected(NetworkUtil.getActiveNetworkInfo(this))) {
            mPanoramaView.setVisibility(View.GONE);
            Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT).show();
        } else {
            // setPanorama takes longitude first.
            mPanoramaView.setPanorama(lon, lat);
            // The view is re-added at index 1 only when detached; adding a view that already has a
            // parent throws IllegalStateException.
            if (mPanoramaView.getParent() == null)
                llContainer.addView(mPanoramaView, 1);
        }
    }


    @Override
    public void onBackPressed() {
        if (mPanoramaView != null && mPanoramaView.getVisibility() == View.VISIBLE) {
            hidePanoramaView();
        } else if (mPanoramaView != null && mPanoramaView.getVisibility() == View.VISIBLE) {
            closePanoramaAnimation();
            hidePanoramaView();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        if (mWebPanorama != null) {
            mWebPanorama.destroy();
        }
        if (mPanoramaView != null) {
            mPanoramaView.destroy();
        }
        // Nulling uiHandler is how showLocation, findLatLngFromPhoneAddress and the worker thread
        // know the activity is gone.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;
    }


    @Override
    public void onLoadPanoramaBegin() {

    }

    @Override
    public void onLoadPanoramaEnd(String s) {
        // Panorama callbacks may arrive off the main thread, so visibility changes are posted with
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPanoramaView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onLoadPanoramaError(String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPanoramaView.setVisibility(View.GONE);
                Toast.makeText(LocationActivity.this, "加载错误，该位置没有街景图", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDescriptionLoadEnd(String s) {

    }

    @Override
    public void onCustomMarkerClick(String s) {

    }

    @Override
    public void onMessage(String s, int i) {

    }

    @Override
    public void onMoveStart() {

    }

    @Override
    public void onMoveEnd() {

    }

    /**
     * Holds the activity only through a WeakReference, so queued or delayed messages do not keep a
     * finished activity alive. Messages that arrive after the activity is collected are dropped. A
     * message with what 0 is the marker blink tick.
     */
    private static class UIHandler extends Handler {
        WeakReference<LocationActivity> weakReference;

        private UIHandler(LocationActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LocationActivity activity = weakReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activity.sendDelay();
                    break;
                case HIDE_PROGRESS:
                    activity.hideProgress();
                    break;
                case SHOW_PROGRESS:
                    activity.showProgress();
                    break;
                case SHOW_UNFIND_DIALOG:
                    activity.unfindLocationDialog();
                    break;
                case SHOW_CACHE_LOCATION:
                    activity.showCacheLocation();
                    break;
                case SHOW_LOCATION:
                    activity.initLocation((LocationResponseBean.LocationInfo) msg.obj);
                    break;
                case UNFIND_ADDRESS:
                    T.showShort(activity, "无法找到该号码归属地！");
                    break;
            }
        }
    }

}
