/*
 * Exercises the main screen's footprint mode: recording a route from simulated GPS fixes, storing
 * it in the local cache, listing it, drawing a chosen trace's route, deleting rows by long press,
 * and syncing with the backend. The helpers feed device fixes through the shadow LocationManager
 * and advance the main looper. They also count map overlays by type, read the bottom bar's labels,
 * and perform the long press and dialog confirmation. at() and fix() are package-visible and are
 * also used by EfenceViewTest to place users and trigger its checks.
 */
package com.dranenix.mobileloc.activities.main;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.activities.MainActivity;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.MapManager;
import com.dranenix.mobileloc.vos.Trace;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Footprint mode of the main screen, reached from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class TraceViewTest {

    /**
     * Controller of the main screen under test, destroyed in tearDown.
     */
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        SocialTestSupport.logout();
    }

    static Location at(double lat, double lon) {
        // Builds a GPS-provider fix stamped with the current time; EfenceViewTest also uploads
        // such fixes as a user's position.
        Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Feeds a device fix and lets the location client's scan span pass. */
    static void fix(double lat, double lon) {
        Location l = at(lat, lon);
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The fix goes through the platform LocationManager shadow. Idling the main looper for 30
        // s of virtual time lets the location client's periodic scan pick it up and deliver it.
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }


    static <T extends Overlay> int count(MainActivity act, Class<T> type) {
        // Counts the overlays whose class is type or a subclass of it, for example Polyline.class
        // or Marker.class.
        BaiduMap map = ((MapView) MapManager.get(act).getMapView()).getMap();
        int n = 0;
        for (Overlay o : map.getOverlays()) {
            n += type.isInstance(o) ? 1 : 0;
        }
        return n;
    }

    private static Polyline route(MainActivity act) {
        // Keeps the last Polyline among the overlays, or null when none is drawn.
        Polyline last = null;
        for (Overlay o : ((MapView) MapManager.get(act).getMapView()).getMap().getOverlays()) {
            last = o instanceof Polyline ? (Polyline) o : last;
        }
        return last;
    }

    private static String text(MainActivity act, int id) {
        // Labels are read from the "now" section inside the footprint bottom bar, so views with
        // the same ids elsewhere are not picked up.
        return ((TextView) act.findViewById(R.id.trace_bottom_bar).findViewById(R.id.now).findViewById(id)).getText().toString();
    }

    private static void longPress(ListView list, int pos) {
        // A short idle first lets the list lay out, so the row has a position and size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getChildAt(pos);
        // The touch lands at the row's centre, computed from its width, top and height.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding one second of virtual time between down and up passes the long-press timeout;
        // the up event keeps the down time so both events belong to one gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Confirms the most recent dialog and runs what the click posted.
     */
    private static void okLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sync(MainActivity act) throws Exception {
        // Clearing toasts first means only a toast from this sync can satisfy the wait.
        ShadowToast.reset();
        act.findViewById(R.id.f_nav_right).performClick();
        await("sync toast", () -> "足迹同步成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recordsStoresDrawsSyncsAndDeletesAFootprint() throws Exception {
        SocialTestSupport.login(SocialTestSupport.register("行者", "M")[1]);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity act = screen.get();
        // A fix before entering the mode gives the screen a starting position.
        fix(39.9000, 116.4000);
        act.findViewById(R.id.foot_print).performClick();
        assertTrue(act.findViewById(R.id.trace_bottom_bar).isShown());

        act.findViewById(R.id.start_recording).performClick();
        // The three fixes are 0.001° of latitude apart, about 111 m each, so the route is about
        // 222 m, which the check below bounds between 220 and 225.
        fix(39.9000, 116.4000);
        fix(39.9010, 116.4000);
        fix(39.9020, 116.4000);
        assertEquals(2, count(act, Polyline.class));
        // The distance label ends in a unit character, which is stripped before parsing.
        double shown = Double.parseDouble(text(act, R.id.distance).replace("米", ""));
        assertTrue("distance " + shown, shown > 220 && shown < 225);
        // The elapsed time is shown as hh:mm:ss.
        assertTrue(text(act, R.id.totalTime).matches("\\d\\d:\\d\\d:\\d\\d"));

        act.findViewById(R.id.stop_recording).performClick();
        ListView list = (ListView) act.findViewById(R.id.foot_print_list);
        assertEquals(1, list.getAdapter().getCount());
        Trace recorded = (Trace) list.getAdapter().getItem(0);
        // The cache holds the same trace: one row with the same distance and all three fixes as
        // points.
        List<Trace> stored = DbCacheHolder.getTraces(false);
        assertEquals(1, stored.size());
        assertEquals(recorded.getDistance(), stored.get(0).getDistance(), 1e-9);
        assertEquals(3, DbCacheHolder.getTracePointsById(stored.get(0).takeId()).size());

        // A trace recorded today is labelled with a fixed word rather than a date; the
        // five-day-old trace later shows its date as yyyy-MM-dd.
        assertEquals("今天", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.date)).getText());

        // long press (it neither selects the row nor draws its route), confirm: gone from list and cache
        act.findViewById(R.id.handle_view_bottom).performClick();
        // The polyline count taken before the long press shows afterwards that the press drew no
        // route.
        int lines = count(act, Polyline.class);
        longPress(list, 0);
        assertEquals(lines, count(act, Polyline.class));
        okLatestDialog();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, DbCacheHolder.getTraces(false).size());

        // a second footprint; tapping it replaces the recording's line and markers with its route and markers
        act.findViewById(R.id.start_recording).performClick();
        // Two fixes 0.001° of longitude apart give a two-point route.
        fix(39.9100, 116.4000);
        fix(39.9100, 116.4010);
        act.findViewById(R.id.stop_recording).performClick();
        recorded = (Trace) list.getAdapter().getItem(0);
        // Tapping the row swaps the drawn overlays: the marker count stays the same, one polyline
        // remains, and it has the trace's two points.
        int markers = count(act, Marker.class);
        shadowOf(list).performItemClick(0);
        assertEquals(markers, count(act, Marker.class));
        assertEquals(1, count(act, Polyline.class));
        assertEquals(2, route(act).getPoints().size());

        sync(act);
        // After a sync, the cache holds one cloud id for the trace.
        assertEquals(1, DbCacheHolder.getCloudIds().size());

        // long press, confirm: gone from list and cache; the next sync brings it back from the backend,
        // with one recorded on another device five days ago, listed under its date
        longPress(list, 0);
        okLatestDialog();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, DbCacheHolder.getTraces(false).size());
        // Five days in milliseconds is 5 × 24 × 3600 × 1000 = 432,000,000, computed as a long
        // because of the L. The uploaded trace ends at that time and starts one minute earlier.
        long old = System.currentTimeMillis() - 5 * 24 * 3600 * 1000L;
        // Uploading directly through HttpManager plays the part of another device of the same
        // account.
        HttpManager.get().uploadTraces(Arrays.asList(new Trace(0, old - 60000, old, 1500.5,
                Arrays.asList(new Trace.TracePoint(116.4, 39.9), new Trace.TracePoint(116.41, 39.9)))));
        sync(act);
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not relied on: the row whose end time is the old one is found first,
        // and the other row must then be the re-downloaded recording.
        int oldRow = ((Trace) list.getAdapter().getItem(0)).getEndTime() == old ? 0 : 1;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(old)),
                ((TextView) list.getAdapter().getView(oldRow, null, list).findViewById(R.id.date)).getText());
        assertEquals(recorded.getDistance(), ((Trace) list.getAdapter().getItem(1 - oldRow)).getDistance(), 1e-9);
        assertEquals(2, DbCacheHolder.getTraces(false).size());
        // entering footprint mode again lists the stored ones
        act.findViewById(R.id.main_page).performClick();
        // Leaving for the main page and entering footprint mode again reloads both stored traces
        // into the list.
        act.findViewById(R.id.foot_print).performClick();
        assertEquals(2, list.getAdapter().getCount());
    }
}
