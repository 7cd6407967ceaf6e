package com.dranenix.acmn.utils.andr;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;

/**
 * Android helpers.
 */
public class AndrUtil {
    private AndrUtil() {
    }

    /** Shows a short toast with a string resource; may be called from any thread. */
    public static void makeToast(int resId) {
        makeToast(VLib.app().getString(resId));
    }

    /** Shows a short toast; may be called from any thread. */
    public static void makeToast(String msg) {
        MainThreadHandler.makeToast(msg);
    }
}
