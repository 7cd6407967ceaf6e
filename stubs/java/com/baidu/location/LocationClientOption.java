// Stand-in for the Baidu location SDK's LocationClientOption: how often fixes are delivered and whether GPS is used.
package com.baidu.location;

public class LocationClientOption {
    private int mScanSpan;
    private boolean mOpenGps;

    /** Milliseconds between deliveries; below 1000 a fix is delivered once per start or request only. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public int getScanSpan() {
        return mScanSpan;
    }

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    public boolean isOpenGps() {
        return mOpenGps;
    }
}
