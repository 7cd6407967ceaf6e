// Stand-in for the Baidu search SDK's OnGetGeoCoderResultListener: receives reverse-geocoding results.
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {
    void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
