/*
 * Runs MainActivity on a fixed 360x640dp xhdpi screen with native graphics, for a user who is
 * registered, has saved credentials and has added two friends over XMPP. Each friend is its own
 * backend account with an uploaded position and its own XMPP connection that accepts every
 * subscription. loggedInWithTwoFriends builds all of this and then feeds a simulated device fix.
 * The tests poll with MainScreenTest.waitFor, which idles the main looper, and check markers, the
 * friend list, the grey offline avatar, the sliding menu and its modes. tearDown destroys the
 * activity, logs out and closes every connection that online() put in mFriendConns.
 */
package com.dranenix.mobileloc.activities;

import static com.dranenix.mobileloc.activities.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.LocationManager;
import com.dranenix.mobileloc.managers.MapManager;
import com.dranenix.mobileloc.utils.EncryptUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The main screen of a logged-in user with two friends, on the running stand-ins (backend and XMPP).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenLoggedInTest {
	/**
	 * One password for every account made here, used for the backend login and the XMPP login
	 * alike.
	 */
	private static final String PWD = "pwd123";
	private final List<XMPPConnection> mFriendConns = new ArrayList<XMPPConnection>();
	private ActivityController<MainActivity> mController;

	private static String newPhone() {
		// %08d pads the random part to eight digits; for example, 4217 gives "13900004217".
		// Drawing from 0 to 99999999 keeps numbers apart between runs, though it does not rule out
		// a repeat.
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	private static Location at(double lat, double lon) {
		Location loc = new Location(android.location.LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// Stamping the fix with the current time makes it count as a fresh position.
		loc.setTime(System.currentTimeMillis());
		return loc;
	}

	/** A user with a position on the backend, online over XMPP and accepting friend requests; its uid. */
	private String friend(String nick, double lat, double lon) throws Exception {
		String phone = newPhone();
		String uid = HttpManager.get().register(User.AccType.PHONE.name(), phone, PWD, "F", nick);
		// The login before the upload makes the position count for this friend's account rather
		// than for whichever session was active before.
		HttpManager.get().login(User.AccType.PHONE.name(), phone, PWD);
		HttpManager.get().uploadLocation(at(lat, lon));
		online(uid);
		return uid;
	}

	/** The user online over XMPP, accepting friend requests. */
	private XMPPConnection online(String uid) throws Exception {
		XMPPConnection conn = new XMPPConnection(new ConnectionConfiguration(Config.XMPP_HOST, Config.XMPP_PORT,
				Config.XMPP_DOMAIN));
		SocialTestSupport.connectAsOtherDevice(conn);
		conn.login(uid, PWD);
		// accept_all makes the friend's side approve the subscription requests that addFriend
		// sends, so my roster can fill.
		conn.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		mFriendConns.add(conn);
		return conn;
	}

	/** Me, logged in, with the two friends Bob and Carol; the main screen with my position fed to the device. */
	private MainActivity loggedInWithTwoFriends(String[] friendUids) throws Exception {
		friendUids[0] = friend("Bob", 39.9120, 116.4040);
		friendUids[1] = friend("Carol", 39.9060, 116.3960);
		User me = AccManager.get().register(User.AccType.PHONE.name(), newPhone(), PWD, "M", "Me", null);
		// Writes my uid to the same preference key that a manual login sets, together with the
		// password in its locally encrypted form.
		SysUtil.savePref("com.dranenix.extra.UID", me.uid, "com.dranenix.extra.PASSWORD", EncryptUtil.encryptLocalPwd(PWD));
		for (String uid : friendUids) {
			XmppManager.get().addFriend(uid + "@" + Config.XMPP_DOMAIN, null, null);
		}
		// The friend subscriptions settle asynchronously, so the roster is polled until both
		// entries are there.
		waitFor(() -> XmppManager.get().conn().getRoster().getEntries().size() == 2);

		Application app = RuntimeEnvironment.getApplication();
		// Permissions are granted before the activity is built so that its location requests can
		// go ahead. Idling the looper then runs the startup work posted during setup before the
		// fix is fed.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The map is expected to centre on this fix first.
		shadowOf(lm).simulateLocation(at(39.9087, 116.3975));
		return mController.get();
	}

	@After
	public void tearDown() throws Exception {
		// The controller is only set once setup reached the activity build, so a failure earlier
		// in setup skips the lifecycle calls.
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		AccManager.get().logout();
		for (XMPPConnection conn : mFriendConns) {
			conn.disconnect();
		}
	}

	private static BaiduMap map(MainActivity act) {
		return ((MapView) MapManager.get(act).getMapView()).getMap();
	}

	private static void assertCentredOn(MainActivity act, Location loc) throws InterruptedException {
		// The map target moves asynchronously, so this polls until both latitude and longitude are
		// within 1e-6 degrees of the expected fix.
		waitFor(() -> Math.abs(map(act).getMapStatus().target.latitude - loc.getLatitude()) < 1e-6
				&& Math.abs(map(act).getMapStatus().target.longitude - loc.getLongitude()) < 1e-6);
	}

	@Test
	public void mapShowsMeAndMyFriendsAndJumpsToOne() throws Exception {
		String[] friends = new String[2];
		MainActivity act = loggedInWithTwoFriends(friends);
		MapManager mapMgr = MapManager.get(act);

		// the own marker, the map centred on the first fix; both friends from the backend's positions
		Location me = at(39.9087, 116.3975);
		assertCentredOn(act, me);
		// Friend markers come from backend positions fetched after the screen starts, so their
		// views may appear only later.
		waitFor(() -> mapMgr.getViewByTag(friends[0]) != null && mapMgr.getViewByTag(friends[1]) != null);
		assertEquals(39.9120, mapMgr.getViewByTag(friends[0]).loc.getLatitude(), 1e-6);
		// Counts only the Marker overlays: my marker plus the two friends' markers makes 3.
		int markers = 0;
		for (Overlay o : map(act).getOverlays()) {
			markers += o instanceof Marker ? 1 : 0;
		}
		assertEquals(3, markers);
		// The logged-in profile label differs from the one MainScreenTest sees with no login.
		assertEquals("我的", ((TextView) act.findViewById(R.id.profile_state)).getText().toString());
		savePicture(act, "main-screen-two-friends.png");

		// "map friends" lists both; a tap jumps to that friend
		act.findViewById(R.id.map_friends).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, list.getListView().getAdapter().getCount());
		// The list holds friend uids in no fixed order, so Bob's index is found by checking
		// whether item 0 is his uid.
		int bob = ((String) list.getListView().getAdapter().getItem(0)).equals(friends[0]) ? 0 : 1;
		shadowOf(list).clickOnItem(bob);
		assertCentredOn(act, mapMgr.getViewByTag(friends[0]).loc);

		// "positioning" comes back to me
		act.findViewById(R.id.positioning).performClick();
		assertCentredOn(act, me);

		// the profile button opens my account
		act.findViewById(R.id.profile).performClick();
		assertEquals(AccountSetActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	/** The friend's marker avatar has no colour. */
	private static boolean grey(MapManager.CustomView view) {
		Bitmap bm = ((BitmapDrawable) ((ImageView) view.getChildAt(0)).getDrawable()).getBitmap();
		// Samples only the centre pixel. Equal red, green and blue, such as (128,128,128), counts
		// as grey; (200,120,40) does not.
		int c = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
		return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
	}

	@Test
	public void friendsMarkerGoesGreyOfflineAndMovesWhenBackOnline() throws Exception {
		String[] friends = new String[2];
		MainActivity act = loggedInWithTwoFriends(friends);
		MapManager mapMgr = MapManager.get(act);
		// Bob's marker must first show in colour, so the grey state that follows can only come
		// from the disconnect.
		waitFor(() -> mapMgr.getViewByTag(friends[0]) != null && !grey(mapMgr.getViewByTag(friends[0])));

		mFriendConns.get(0).disconnect();
		waitFor(() -> grey(mapMgr.getViewByTag(friends[0])));

		// Bob moves while offline (his own session), then comes back online
		String me = AccManager.get().getCurUser().uid;
		// HttpManager is switched to Bob's session by uid for the upload, then back to mine so the
		// app's later requests go out as me.
		HttpManager.get().login(User.AccType.UID.name(), friends[0], PWD);
		HttpManager.get().uploadLocation(at(39.9200, 116.4100));
		HttpManager.get().login(User.AccType.UID.name(), me, PWD);
		// A new connection for Bob; online() adds it to mFriendConns, so tearDown closes it along
		// with the first one.
		online(friends[0]);
		waitFor(() -> Math.abs(mapMgr.getViewByTag(friends[0]).loc.getLatitude() - 39.9200) < 1e-6
				&& !grey(mapMgr.getViewByTag(friends[0])));
		int markers = 0;
		for (Overlay o : map(act).getOverlays()) {
			markers += o instanceof Marker ? 1 : 0;
		}
		assertEquals(3, markers); // moved, not added
	}

	/**
	 * Sends a down, five evenly spaced moves 20 ms apart and an up at 120 ms, all at mid-height.
	 * For a swipe from 5 to 504 on a 720px-wide view, the moves land near x = 104.8, 204.6, 304.4,
	 * 404.2 and 504. The 500 ms idle lets the menu settle.
	 */
	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static String nextStarted(MainActivity act) {
		// Each call removes the intent it returns from the queue, so a run of calls checks each
		// click's intent in turn.
		return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void sideMenuOpensBySwipeShowsMeAndSwitchesTheMapModes() throws Exception {
		MainActivity act = loggedInWithTwoFriends(new String[2]);
		View root = act.getWindow().getDecorView();
		assertFalse(act.getSlidingMenu().isMenuShowing());
		// The swipe starts 5px from the left edge and ends at 70% of the screen width.
		swipe(root, 5, root.getWidth() * 0.7f);
		assertTrue(act.getSlidingMenu().isMenuShowing());
		TextView name = act.findViewById(R.id.my_state_txt);
		ImageView avatar = act.findViewById(R.id.my_avatar);
		waitFor(() -> "Me".equals(name.getText().toString()) && avatar.getDrawable() != null);

		act.findViewById(R.id.foot_print).performClick();
		// The menu closes with a delay, so the looper is advanced 500 ms before checking that it
		// is hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(act.getSlidingMenu().isMenuShowing());
		assertEquals(View.VISIBLE, act.findViewById(R.id.footprint_title_bar).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.trace_bottom_bar).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.bottom_bar).getVisibility());

		act.findViewById(R.id.elec_fens).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.efence_bottom_bar).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.trace_bottom_bar).getVisibility());
		act.findViewById(R.id.main_page).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.bottom_bar).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.efence_bottom_bar).getVisibility());

		act.findViewById(R.id.friends).performClick();
		assertEquals(FriendsActivity.class.getName(), nextStarted(act));
		// The nearby item is tapped only once LocationManager holds a current location.
		waitFor(() -> LocationManager.get().getCurLocation() != null);
		act.findViewById(R.id.nearby).performClick();
		assertEquals(NearbyActivity.class.getName(), nextStarted(act));
		act.findViewById(R.id.about_us).performClick();
		assertEquals(UsActivity.class.getName(), nextStarted(act));
		act.findViewById(R.id.setting).performClick();
		assertEquals(SettingsActivity.class.getName(), nextStarted(act));
	}

	/** A picture of the screen (build folder, screens/). */
	private static void savePicture(MainActivity act, String name) throws Exception {
		View root = act.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		// The folder comes from the screens.dir system property and defaults to target/screens
		// under the working directory; mkdirs creates it if it is missing.
		File file = new File(System.getProperty("screens.dir", "target/screens"), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
