/*
 * Exercises the main screen's electronic fence mode end to end against the backend and XMPP server
 * that SocialTestSupport connects to. Two accounts are registered and befriended, and the friend's
 * position is uploaded. The main screen is then driven through adding him to the fence bar,
 * setting a radius and time window on the edit screen, and feeding device fixes that trigger the
 * fence check. Helpers find the drawn circle, run the edit screen for one setting, and assert
 * whether a fix raises a given toast. Each step's expectation depends on the settings left by the
 * step before, so the order of steps matters.
 */
package com.dranenix.mobileloc.activities.main;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.activities.EfenceEditActivity;
import com.dranenix.mobileloc.activities.MainActivity;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.MapManager;
import com.dranenix.xmpp.XmppManager;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** E-fence mode of the main screen: a friend whose marker leaves the radius around me raises the alarm. */
@RunWith(RobolectricTestRunner.class)
public class EfenceViewTest {
    /**
     * The friend's XMPP connection, kept so tearDown can disconnect it.
     */
    private XMPPConnection friend;
    /**
     * Controller of the main screen, taken through pause, stop and destroy in tearDown.
     */
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() {
        // Each piece is closed only if the test got far enough to create it.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (friend != null) {
            friend.disconnect();
        }
        // Logging out last leaves no account logged in for the next test.
        SocialTestSupport.logout();
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static Circle circle(MainActivity act) {
        // Scans every map overlay and keeps the last Circle, so it answers null when no fence
        // circle is drawn.
        Circle c = null;
        for (Overlay o : ((MapView) MapManager.get(act).getMapView()).getMap().getOverlays()) {
            c = o instanceof Circle ? (Circle) o : c;
        }
        return c;
    }

    /** Opens the edit screen from the fence bar, sets the radius (100 m steps; -1 leaves it unset) and the window's day offsets, and comes back. */
    private static void editFence(MainActivity act, int radius, int beginDay, int endDay) {
        act.findViewById(R.id.efence_set).performClick();
        // The click starts the edit screen for a result; its intent is taken from the shadow and
        // used to build that screen by hand.
        Intent intent = shadowOf(act).getNextStartedActivityForResult().intent;
        EfenceEditActivity edit = Robolectric.buildActivity(EfenceEditActivity.class, intent).setup().get();
        SeekBar bar = edit.findViewById(R.id.seekbar);
        if (radius >= 0) {
            // setProgress does not call onStopTrackingTouch, so the test calls it directly; for
            // example, 8 steps gives the 800 m checked later.
            bar.setProgress(radius);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        setTime(edit, R.id.begin_time_set, beginDay);
        setTime(edit, R.id.end_time_set, endDay);
        // nav_left leaves the edit screen. The main screen is then handed a RESULT_CANCELED result
        // with the same intent, and the later asserts show that it picks up the new settings
        // anyway.
        edit.findViewById(R.id.nav_left).performClick();
        shadowOf(act).receiveResult(intent, Activity.RESULT_CANCELED, intent);
    }

    private static void setTime(EfenceEditActivity edit, int button, int dayOffset) {
        edit.findViewById(button).performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // The date is today moved by the offset (for example, -1 is yesterday), with Calendar
        // handling month and year rollover.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        ((DatePicker) dlg.findViewById(R.id.datepicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posted before the next setting is
        // made.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void alarmOrNot(String expected) throws Exception {
        // Clearing toasts first keeps an earlier alarm from satisfying this check.
        ShadowToast.reset();
        // My own fix at the fence centre is what triggers the fence check.
        TraceViewTest.fix(39.9087, 116.3975);
        if (expected == null) {
            // Waiting in real time lets background work finish before the looper is idled and the
            // absence of a toast is asserted.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowToast.getTextOfLatestToast());
        } else {
            // Any toast shown since the reset counts: a later one (a background task's) may follow it.
            await(expected, () -> ShadowToast.showedToast(expected));
        }
    }

    @Test
    public void alarmsWhenAFriendLeavesTheFenceWithinItsWindow() throws Exception {
        // Bob registers, logs in and uploads his position so his marker can appear on my map; his
        // XMPP connection is then used to befriend me.
        String[] bob = SocialTestSupport.register("Bob", "M");
        HttpManager.get().login("PHONE", bob[1], SocialTestSupport.PWD);
        HttpManager.get().uploadLocation(TraceViewTest.at(39.9120, 116.4040));
        friend = SocialTestSupport.connect(bob[0]);
        String[] me = SocialTestSupport.register("Me", "F");
        SocialTestSupport.login(me[1]);
        SocialTestSupport.befriend(friend, null);
        SocialTestSupport.logout();
        SocialTestSupport.login(me[1]);
        await("Bob online", () -> XmppManager.get().getAllOnlineUser().size() == 1);
        final AtomicReference<ShadowMediaPlayer> beep = new AtomicReference<ShadowMediaPlayer>();
        // Every shadow media player reports 300 ms of media, so the beep can run to completion;
        // the create listener keeps the shadow of the last player made.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beep.set(shadow));

        screen = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity act = screen.get();
        // My fix at 39.9087, 116.3975 becomes the fence centre. Bob is 0.0033° north and 0.0065°
        // east, roughly 370 m and 555 m, so about 660 m away.
        TraceViewTest.fix(39.9087, 116.3975);
        await("Bob's marker", () -> MapManager.get(act).getViewByTag(bob[0]) != null);
        act.findViewById(R.id.elec_fens).performClick();
        assertTrue(act.findViewById(R.id.efence_bottom_bar).isShown());

        // add Bob to the fence bar; he is selected
        act.findViewById(R.id.e_nav_right).performClick();
        // The first item of the friend picker is Bob, the only friend.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final LinearLayout avatars = act.findViewById(R.id.avatars);
        await("Bob in the bar", () -> avatars.getChildCount() == 1 && "Bob".equals(text(act, R.id.efence_nickname)));

        // 800 m from yesterday to tomorrow: a circle around me; Bob (about 660 m away) is inside
        editFence(act, 8, -1, 1);
        // Eight 100 m steps give 800 m, shown as "0.8 km", and the circle is centred on my
        // latitude.
        assertEquals("0.8 km", text(act, R.id.efence_distance));
        assertEquals(800, circle(act).getRadius());
        assertEquals(39.9087, circle(act).getCenter().latitude, 1e-9);
        alarmOrNot(null);

        // 300 m: Bob is outside; the alarm and the beep
        editFence(act, 3, -1, 1);
        // 300 m is less than Bob's roughly 660 m, so the fix raises the alarm toast naming him.
        alarmOrNot("警报：好友 [Bob] 超出电子围栏！");
        await("beep", () -> beep.get() != null && beep.get().getState() == ShadowMediaPlayer.State.STARTED);
        // The player reaches END once the 300 ms beep has completed.
        await("beep released", () -> beep.get().getState() == ShadowMediaPlayer.State.END);
        // a window not begun yet raises none; one that has ended expires the fence
        editFence(act, 3, 1, 2);
        alarmOrNot(null);
        editFence(act, 3, -2, -1);
        alarmOrNot("电子围栏已过期，请重新设置时间！");

        // delete after confirming: the bar is empty, and Bob added again has no fence settings
        act.findViewById(R.id.efence_delete).performClick();
        // The confirm dialog may appear asynchronously, so the test waits until it is showing with
        // a positive button.
        await("confirm", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("bar empty", () -> avatars.getChildCount() == 0);
        assertEquals("-- km", text(act, R.id.efence_distance));
        // With the only friend removed, the distance label resets and no circle remains on the
        // map.
        assertNull(circle(act));
        act.findViewById(R.id.e_nav_right).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await("Bob again", () -> avatars.getChildCount() == 1 && "Bob".equals(text(act, R.id.efence_nickname)));
        // Bob added again starts with no radius, so no distance shows.
        assertEquals("-- km", text(act, R.id.efence_distance));
        // a window without a radius: leaving and entering the mode again raises no alarm
        editFence(act, -1, -1, 1);
        // Leaving for the main page and entering fence mode again re-runs the check with only a
        // window set and no radius.
        act.findViewById(R.id.main_page).performClick();
        act.findViewById(R.id.elec_fens).performClick();
        alarmOrNot(null);
    }
}
