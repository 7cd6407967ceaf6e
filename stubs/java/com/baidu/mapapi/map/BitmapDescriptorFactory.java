// Stand-in for the Baidu map SDK's BitmapDescriptorFactory: marker bitmaps from a Bitmap, a resource or a rendered View.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    public static BitmapDescriptor fromResource(int resId) {
        Context ctx = SDKInitializer.getContext();
        if (ctx == null) throw new IllegalStateException("SDKInitializer.initialize(Context) has not been called");
        Drawable d = ctx.getResources().getDrawable(resId, ctx.getTheme());
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 32;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 32;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bm));
        return new BitmapDescriptor(bm);
    }

    /** Lays the view out at its own wanted size and draws it into a bitmap. */
    public static BitmapDescriptor fromView(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int w = Math.max(1, view.getMeasuredWidth());
        int h = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bm));
        return new BitmapDescriptor(bm);
    }
}
