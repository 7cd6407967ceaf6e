package com.elnorex.phonelocation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.elnorex.phonelocation.activity.AboutActivity;
import com.elnorex.phonelocation.activity.BaseActivity;
import com.elnorex.phonelocation.interacter.CacheInteracter;
import com.elnorex.phonelocation.net.PayDao;
import com.elnorex.phonelocation.util.AppPhoneMgr;
import com.elnorex.phonelocation.util.SharePreferenceUtils;
import com.elnorex.phonelocation.wiget.LocationDialog;

/**
 * 主界面: opens the number lookup and the about page, and uploads this device's position under
 * its own number (the login number when the SIM's cannot be read), so that others can find it.
 */
public class MainActivity extends BaseActivity {
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 50;
    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            uploadLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected int layoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        setTitle(R.string.app_name);
        findViewById(R.id.btLocate).setOnClickListener(this);
        findViewById(R.id.btAbout).setOnClickListener(this);
        startLocating();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btLocate:
                new LocationDialog(this).show();
                break;
            case R.id.btAbout:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
    }

    private void startLocating() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location latest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (latest == null || last.getTime() > latest.getTime())) {
                latest = last;
            }
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener);
        }
        if (latest != null) {
            uploadLocation(latest);
        }
    }

    private void uploadLocation(Location location) {
        new CacheInteracter(this).setLocation(location.getLatitude(), location.getLongitude());
        String phone = AppPhoneMgr.getInstance().getPhoneNum(this);
        if (TextUtils.isEmpty(phone)) {
            phone = (String) SharePreferenceUtils.get("username", "");
        }
        PayDao.getInstance().locationAdd(phone, networkName(), String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()));
    }

    /** The mobile operator's name, or the kind of the active connection when there is none. */
    private String networkName() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperatorName();
        if (!TextUtils.isEmpty(operator)) {
            return operator;
        }
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
