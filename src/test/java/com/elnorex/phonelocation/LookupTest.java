/*
 * Tests looking a number up from the home screen's dialog. The own number opens LocationActivity,
 * whose map shows a text label of number, carrier and time at the backend's last position. For a
 * number the backend never got, the screen asks first and then shows the home region from
 * address.db. A number other than the own one leads to PayActivity, the dialog lists past own
 * lookups, and the panorama button toggles street view. lookUp, label and upload are the shared
 * steps; a null from label means the map is not ready yet.
 */
package com.elnorex.phonelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Text;
import com.elnorex.phonelocation.activity.LocationActivity;
import com.elnorex.phonelocation.activity.LoginActivity;
import com.elnorex.phonelocation.activity.PayActivity;
import com.elnorex.phonelocation.bean.LocationResponseBean;
import com.elnorex.phonelocation.net.PayDao;
import com.elnorex.phonelocation.util.ObjectWriter;
import com.elnorex.phonelocation.util.TimeUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


public class LookupTest extends PhoneLocTestBase {

    /** Types the number into the lookup dialog of the home screen; the screen that opens. */
    private Intent lookUp(String phone) {
        // Each call starts a new MainActivity; next skips intents without a component and returns
        // the screen that the OK tap opened.
        MainActivity m = start(MainActivity.class, null);
        m.findViewById(R.id.btLocate).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etPhone)).setText(phone);
        d.findViewById(R.id.bt_ok).performClick();
        return next(m);
    }

    private static BaiduMap map(LocationActivity a) {
        return ((MapView) a.findViewById(R.id.bmapView)).getMap();
    }

    private static Text label(LocationActivity a) {
        // Returns the first Text overlay, or null while the map has none, which waitUntil treats
        // as not ready.
        for (Overlay o : map(a).getOverlays()) {
            if (o instanceof Text) {
                return (Text) o;
            }
        }
        return null;
    }

    /** Uploads a position for the number and waits until the backend answers it. */
    private static LocationResponseBean.LocationInfo upload(String phone) {
        // The carrier and coordinates are fixed, so tests can compare them with the label and the
        // map centre.
        PayDao.getInstance().locationAdd(phone, "中国移动", "39.9087", "116.3975");
        return positionOnBackend(phone);
    }

    private LocationActivity showOwnPosition(String phone) {
        LocationActivity a = start(LocationActivity.class, lookUp(phone));
        waitUntil("label on the map", () -> label(a) != null);
        return a;
    }

    @Test
    public void ownNumberShowsItsLastPositionWithNetworkAndTime() {
        String phone = newLoggedInUser("1380013");
        grantPhoneAndLocation(phone);
        LocationResponseBean.LocationInfo info = upload(phone);
        LocationActivity a = showOwnPosition(phone);
        // The label joins number, carrier and the update time as MM-dd HH:mm, with two tabs
        // between each part.
        assertEquals(phone + "\t\t中国移动\t\t" + TimeUtils.convertTime(info.getUpdateTime(), "MM-dd HH:mm"), label(a).getText());
        assertEquals(39.9087, map(a).getMapStatus().target.latitude, 1e-6);
    }

    @Test
    public void numberThatNeverUsedTheAppShowsItsHomeRegionAfterTheQuestion() {
        newLoggedInUser("1380013");
        start(LoginActivity.class, null); // the launch copies address.db
        String own = newPhone("1391234"); // 广东广州, never uploaded
        // Setting this number as the device's own line makes the lookup open LocationActivity,
        // while the backend holds no position for it.
        grantPhoneAndLocation(own);
        LocationActivity a = start(LocationActivity.class, lookUp(own));
        waitUntil("question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog q = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(q).getMessage().toString().startsWith("该号码未使用过本软件"));
        q.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("region on the map", () -> label(a) != null);
        // The map centres on the region's coordinates from the table, within 1e-6.
        assertEquals(23.129, map(a).getMapStatus().target.latitude, 1e-6);
        assertEquals(113.264, map(a).getMapStatus().target.longitude, 1e-6);
    }

    @Test
    public void historyListsOwnLookupsAndOtherNumbersGoToPay() {
        String phone = newLoggedInUser("1380013");
        grantPhoneAndLocation(phone);
        assertEquals(LocationActivity.class.getName(), lookUp(phone).getComponent().getClassName());
        // A fresh number under another prefix is not the device's own line, so the lookup goes to
        // payment.
        assertEquals(PayActivity.class.getName(), lookUp(newPhone("1502000")).getComponent().getClassName());
        // What ObjectWriter.read returns for the history file equals the own number alone.
        assertEquals(phone, ObjectWriter.read(MainActivity.class.cast(start(MainActivity.class, null)), "phoneListFileName"));

        MainActivity m = start(MainActivity.class, null);
        m.findViewById(R.id.btLocate).performClick();
        LinearLayout history = ShadowDialog.getLatestDialog().findViewById(R.id.llPhoneContainer);
        assertEquals(1, history.getChildCount());
        assertEquals(phone, ((TextView) history.getChildAt(0)).getText().toString());
        // Tapping a history entry looks that number up again and passes it as EXTRA_PHONE_NUMBER.
        history.getChildAt(0).performClick();
        Intent i = next(m);
        assertEquals(phone, i.getStringExtra(LocationActivity.EXTRA_PHONE_NUMBER));
    }

    @Test
    public void panoramaButtonOpensAndClosesTheStreetView() {
        String phone = newLoggedInUser("1380013");
        grantPhoneAndLocation(phone);
        upload(phone);
        LocationActivity a = showOwnPosition(phone);
        View panorama = a.findViewById(R.id.panorama);
        assertEquals(View.GONE, panorama.getVisibility());
        a.findViewById(R.id.btPanorama).performClick();
        // The main looper has to run before the view shows; the second tap hides it and detaches
        // it from its parent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panorama.getVisibility());
        assertNotNull(panorama.getParent());
        a.findViewById(R.id.btPanorama).performClick();
        assertEquals(View.GONE, panorama.getVisibility());
        assertNull(panorama.getParent());
    }
}
