/*
 * Converts dp to pixels using the app's screen density.
 */
package com.dranenix.acmn.utils.andr;

import com.dranenix.acmn.abs.VLib;

public class PixUtil {
    private PixUtil() {
    }

    public static int dp2px(float dp) {
        float density = VLib.app().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 5.
        return (int) (dp * density + 0.5f);
    }
}
