// Stand-in for the Baidu map SDK's TextOptions: a text label placed at a map point.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class TextOptions extends OverlayOptions {
    String mText;
    LatLng mPosition;
    int mBgColor;
    int mFontSize = 12;
    int mFontColor = 0xFF000000;
    float mRotate;

    public TextOptions text(String text) {
        mText = text;
        return this;
    }

    public TextOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public TextOptions bgColor(int color) {
        mBgColor = color;
        return this;
    }

    public TextOptions fontSize(int size) {
        mFontSize = size;
        return this;
    }

    public TextOptions fontColor(int color) {
        mFontColor = color;
        return this;
    }

    public TextOptions rotate(float rotate) {
        mRotate = rotate;
        return this;
    }

    @Override
    Overlay createOverlay() {
        if (mText == null || mPosition == null) throw new IllegalArgumentException("text and position can not be null");
        Text text = new Text();
        text.mText = mText;
        text.mPosition = mPosition;
        text.mBgColor = mBgColor;
        text.mFontSize = mFontSize;
        text.mFontColor = mFontColor;
        text.mRotate = mRotate;
        return text;
    }
}
