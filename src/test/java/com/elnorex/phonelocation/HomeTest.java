/*
 * Drives the home screen and the About screen against the backend. The first test logs a fresh
 * account in and gives the device a GPS fix. It then checks that starting MainActivity sends that
 * fix to the backend, and tries the locate and About buttons. The second test confirms logout from
 * About and checks what it clears and where it leads. LocationCallbackAdapter is the base that
 * PhoneLocTestBase.positionOnBackend extends to catch a query's result.
 */
package com.elnorex.phonelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.elnorex.phonelocation.activity.AboutActivity;
import com.elnorex.phonelocation.activity.LoginActivity;
import com.elnorex.phonelocation.net.PayDao;
import com.elnorex.phonelocation.util.SharePreferenceUtils;
import com.elnorex.phonelocation.wiget.LocationDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


public class HomeTest extends PhoneLocTestBase {

    @Test
    public void homeUploadsThisDevicesPositionAndOpensLookupAndAbout() {
        String phone = newLoggedInUser("1380013");
        grantPhoneAndLocation(phone);
        // The shadow location manager hands this fix out as the GPS provider's last known
        // location.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9087);
        here.setLongitude(116.3975);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MainActivity m = start(MainActivity.class, null);
        // Polls the backend until it has a position for the number; the latitude comes back as the
        // same text that LookupTest sends with locationAdd.
        assertEquals("39.9087", positionOnBackend(phone).getLatitude());

        m.findViewById(R.id.btLocate).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LocationDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_cancel).performClick();
        m.findViewById(R.id.btAbout).performClick();
        assertEquals(AboutActivity.class.getName(), next(m).getComponent().getClassName());
    }

    @Test
    public void logoutClosesEveryScreenAndForgetsThePassword() {
        SharePreferenceUtils.put("userpwd", PWD);
        SharePreferenceUtils.put("is_first_login", false);
        MainActivity m = start(MainActivity.class, null);
        AboutActivity a = start(AboutActivity.class, new Intent());
        a.findViewById(R.id.btLogout).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定退出登陆？", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m.isFinishing());
        assertTrue(a.isFinishing());
        // The default is the saved password, so an empty result shows the value was overwritten
        // with an empty string, not removed; likewise the default false below makes TRUE proof of
        // a write.
        assertEquals("", SharePreferenceUtils.get("userpwd", PWD));
        assertEquals(Boolean.TRUE, SharePreferenceUtils.get("is_first_login", false));
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }

    /** Only the success answer matters to the test. */
    abstract static class LocationCallbackAdapter implements PayDao.LocationCallback {
        /**
         * The empty hooks let positionOnBackend ignore start, stop and errors and simply ask again
         * on its next round.
         */
        public void onStart() {
        }

        public void onStop() {
        }

        public void onError(String msg) {
        }
    }
}
