// Stand-in for the Baidu map SDK's OverlayOptions: the options an overlay is built from.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class OverlayOptions {
    boolean mVisible = true;
    Bundle mExtraInfo;

    abstract Overlay createOverlay();

    final Overlay newOverlay(BaiduMap map) {
        Overlay overlay = createOverlay();
        overlay.mMap = map;
        overlay.mVisible = mVisible;
        overlay.mExtraInfo = mExtraInfo;
        return overlay;
    }
}
