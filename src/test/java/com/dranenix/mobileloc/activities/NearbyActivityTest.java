/*
 * Robolectric test that drives NearbyActivity against the backend reached through
 * SocialTestSupport and HttpManager. It registers eleven neighbours, uploads a position north of a
 * random base point for each, then logs in a fresh viewer and watches the nearby list go through
 * four states: empty, paged, filtered by sex and refreshed. The helpers at, nicks and pull build a
 * timed GPS fix, read the list's User rows and play a pull gesture. Order matters: the viewer's
 * own position is held back until the empty-state checks are done, then fed through the shadowed
 * system location service before the pull that fills the list.
 */
package com.dranenix.mobileloc.activities;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.LocationManager;
import com.dranenix.mobileloc.ui.views.RefreshableView;
import com.dranenix.mobileloc.vos.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** People near the own position. */
@RunWith(RobolectricTestRunner.class)
public class NearbyActivityTest {

    @After
    public void tearDown() {
        // Logs the viewer out after each run so the next test does not start inside this test's
        // session.
        SocialTestSupport.logout();
    }

    /**
     * Stamps the fix with both wall-clock time and elapsed-realtime nanos, so code that judges a
     * fix by its age sees it as fresh.
     */
    private static Location at(double lat, double lon) {
        Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Reads the adapter in order and keeps the nick of each User row only, so any other adapter
     * items, such as a footer, do not count towards the sizes awaited below.
     */
    private static List<String> nicks(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof User) {
                out.add(((User) o).nick);
            }
        }
        return out;
    }

    /** A finger pulled down 600 px at the top of the pull-to-refresh view. */
    private static void pull(NearbyActivity act) {
        RefreshableView view = act.findViewById(R.id.refreshable_view);
        // All events share one down time t. Ten MOVE steps of 60 px take y from 10 to 610 over 100
        // ms, and the UP at 120 ms releases the pull at y 610.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 10 + i * 60, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 610, 0));
        // A positive top padding shows the header was pulled open into the refreshing state.
        // Callers later wait for it to fall back to 0.
        assertTrue(view.getPaddingTop() > 0);
    }

    @Test
    public void pullWhenPlacedThenByDistanceLoadMoreAndFilter() throws Exception {
        // A place of its own for this run; eleven people at 89 m steps to the north, all within
        // the 1000 m the filter keeps (people elsewhere are left out).
        double lat = 40 + Math.random() * 5, lon = 80 + Math.random() * 5;
        // Neighbour i sits at lat + i × 0.0008°, so neighbour 11 is about 11 × 89 ≈ 979 m away,
        // still inside 1000 m. Odd i are "M" and even i are "F", which the women-only check relies
        // on.
        for (int i = 1; i <= 11; i++) {
            String[] u = SocialTestSupport.register("邻居" + i, i % 2 == 0 ? "F" : "M");
            // Each neighbour logs in as itself before uploading, so the position is stored against
            // that account.
            HttpManager.get().login("PHONE", u[1], SocialTestSupport.PWD);
            HttpManager.get().uploadLocation(at(lat + i * 0.0008, lon));
        }
        String[] me = SocialTestSupport.register("我", "M");
        // The radius preference is written before the viewer logs in and the activity starts, so
        // the first query already uses 1000 m.
        SysUtil.savePref("com.dranenix.pref.NEARBY_DISTANCE", 1000);
        SocialTestSupport.login(me[1]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager device = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Drops the LocationManager singleton after the permissions are granted, so the next get
        // builds one bound to this run's shadowed device service.
        LocationManager.get().destroy();

        // Before the own position is known the list stays empty; a pull once it is known fills it.
        NearbyActivity act = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        final ListView list = act.findViewById(R.id.nearby_list);
        // No fix has been simulated yet, so the activity's first locate attempt ends in the
        // no-position toast.
        await("no position", () -> "定位失败,请稍后刷新！".equals(ShadowToast.getTextOfLatestToast()));
        // A pull ends then as well, and "load more" finds no one and gives its button back.
        pull(act);
        await("pull ended", () -> ((RefreshableView) act.findViewById(R.id.refreshable_view)).getPaddingTop() == 0);
        act.findViewById(R.id.load_more).performClick();
        await("no more", () -> "附近暂没有更多的人~_~".equals(ShadowToast.getTextOfLatestToast())
                && act.findViewById(R.id.load_more).isEnabled());
        // The location request is made before the fix is simulated, so a listener is registered on
        // the device service to receive it.
        LocationManager.get().requestLocation();
        shadowOf(device).simulateLocation(at(lat, lon));
        await("own position", () -> LocationManager.get().getCurLocation() != null);
        pull(act);
        // The first page holds ten rows, nearest first: neighbour 1 at about 89 m heads it,
        // neighbour 10 ends it, and neighbour 11 is left for the next page.
        await("first page", () -> nicks(list).size() == 10);
        assertEquals("邻居1", nicks(list).get(0));
        assertEquals("邻居10", nicks(list).get(9));

        // The footer loads the next page.
        act.findViewById(R.id.load_more).performClick();
        await("second page", () -> nicks(list).size() == 11);
        assertEquals("邻居11", nicks(list).get(10));

        // Women only.
        act.findViewById(R.id.nav_right).performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        filter.findViewById(R.id.female).performClick();
        filter.findViewById(R.id.confirm).performClick();
        // Only the even-numbered neighbours 2, 4, 6, 8 and 10 are "F", which gives five rows.
        await("filtered", () -> nicks(list).size() == 5);
        for (String n : nicks(list)) {
            // substring(2) drops the two-character prefix of each nick and leaves the neighbour's
            // number.
            assertTrue(n, Integer.parseInt(n.substring(2)) % 2 == 0);
        }

        // A pull on the list refreshes it; a row opens the person.
        pull(act);
        await("refreshed", () -> ((RefreshableView) act.findViewById(R.id.refreshable_view)).getPaddingTop() == 0
                && nicks(list).size() == 5);
        // The started intent must name PersonInfoActivity and carry the nearby-friend flag.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent person = shadowOf(act).getNextStartedActivity();
        assertEquals(PersonInfoActivity.class.getName(), person.getComponent().getClassName());
        assertTrue(person.getBooleanExtra("com.dranenix.extra.IS_NEARBY_FRIEND", false));
    }
}
