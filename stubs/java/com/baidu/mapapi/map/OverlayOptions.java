// Stand-in for the Baidu map SDK's OverlayOptions: the options an overlay is built from.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay createOverlay();

    final Overlay newOverlay(BaiduMap map) {
        Overlay overlay = createOverlay();
        overlay.mMap = map;
        return overlay;
    }
}
