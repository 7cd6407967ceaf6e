/*
 * Runs MainActivity with no user logged in, since the @Before logs out any authenticated XMPP
 * session. Covers sharing, the update check, ads, the exit dialog and the no-network dialog. Tests
 * that need other backend settings change keys through the /admin/conf URL via conf(). conf()
 * records each key's earlier value in mSavedConf so tearDown can write it back after the activity
 * is destroyed. waitFor is the polling helper that the other activity tests import.
 */
package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.services.LoginLocateService;
import com.dranenix.xmpp.XmppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The main screen without a login, on the running stand-ins: sharing, update check, ads, exit, no network.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private ActivityController<MainActivity> mController;
	/**
	 * Maps each key changed in this test to its earlier value; a key that was absent is stored as
	 * "", so tearDown writes an empty value back.
	 */
	private final Map<String, String> mSavedConf = new HashMap<String, String>();

	/** The stand-in backend's data folder (stubs/start.sh). */
	static File stubData() {
		// When STUBS_DATA is unset or empty, the path falls back to /tmp/mobileloc-stubs.
		String dir = System.getenv("STUBS_DATA");
		return new File(dir == null || dir.isEmpty() ? "/tmp/mobileloc-stubs" : dir);
	}

	/** Sets a key of the backend's config URL. */
	static void setConf(String key, String value) throws Exception {
		// Only the value is URL-encoded; the key goes into the query as it is. Any reply other
		// than 200 fails the calling test.
		HttpURLConnection c = (HttpURLConnection) new URL(Config.WEB_API_SERVER + "/admin/conf?key=" + key + "&value="
				+ URLEncoder.encode(value, "UTF-8")).openConnection();
		c.setRequestMethod("POST");
		assertEquals(200, c.getResponseCode());
	}

	/** Sets keys of the config URL for this test; the old values come back after it. */
	private void conf(String... keyValues) throws Exception {
		// The whole config is read once before any change. Arguments come in key/value pairs, so
		// an odd count throws at keyValues[i + 1], after the earlier pairs have already been set
		// and saved.
		Map<String, String> old = HttpManager.get().getConf();
		for (int i = 0; i < keyValues.length; i += 2) {
			mSavedConf.put(keyValues[i], old.containsKey(keyValues[i]) ? old.get(keyValues[i]) : "");
			setConf(keyValues[i], keyValues[i + 1]);
		}
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Allows 15 seconds. Each round first idles the main looper so that posted UI work runs,
		// then checks the condition. Between failed checks it sleeps 50 ms so background threads
		// can progress, and it fails with "timed out" only once a check fails after the deadline.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Before
	public void notLoggedIn() {
		if (XmppManager.get().isAuthenticated()) {
			AccManager.get().logout();
		}
	}

	private MainActivity start() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		return mController.get();
	}

	@After
	public void tearDown() throws Exception {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		for (Map.Entry<String, String> e : mSavedConf.entrySet()) {
			setConf(e.getKey(), e.getValue());
		}
	}

	@Test
	public void shareSendsTheInviteWithTheDownloadUrl() {
		MainActivity act = start();
		act.findViewById(R.id.map_share).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.share).performClick();
		// The chooser intent is read from the application's record of started activities.
		Intent chooser = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent as EXTRA_INTENT, and that intent's text must
		// end with the download URL.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("软件下载地址:" + Config.URL_LATEST_APK));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void newerVersionOnTheBackendOpensUpdateAndForcedBackLeavesTheApp() throws Exception {
		// version_code 99 is expected to count as newer than the installed build; update_force
		// true is what makes the back press in UpdateActivity end the main screen too.
		conf("version_code", "99", "update_force", "true");
		MainActivity act = start();
		Application app = RuntimeEnvironment.getApplication();
		Intent[] update = new Intent[1];
		waitFor(() -> (update[0] = shadowOf(act).getNextStartedActivity()) != null);
		assertEquals(UpdateActivity.class.getName(), update[0].getComponent().getClassName());
		assertEquals(Config.URL_LATEST_APK, update[0].getStringExtra("com.dranenix.extra.UPDATE_URL"));
		assertTrue(update[0].getBooleanExtra("com.dranenix.extra.UPDATE_FORCE", false));

		// Robolectric does not launch recorded intents, so the update intent is passed to a
		// separately built UpdateActivity.
		UpdateActivity updateAct = Robolectric.buildActivity(UpdateActivity.class, update[0]).setup().get();
		updateAct.onBackPressed();
		assertTrue(updateAct.isFinishing());
		assertTrue(act.isFinishing());
	}

	@Test
	public void adsFollowTheBackendFlags() throws Exception {
		conf("show_ad_wall", "true", "show_ad_widget", "false", "show_ad_banner", "false");
		MainActivity act = start();
		View appWall = act.findViewById(R.id.app_wall);
		// The ad flags reach the screen only after the config is fetched, so the test polls for
		// the wall view to become visible.
		waitFor(() -> appWall.getVisibility() == View.VISIBLE);

		appWall.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(wall.isShowing());
		assertEquals("应用推荐（广告）", shadowOf(wall).getTitle().toString());
		wall.dismiss();

		// no interstitial after "find": the flag is off
		act.findViewById(R.id.find).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest alert dialog is still the ad wall, which shows that the find click opened no
		// new one.
		assertEquals(wall, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void exitSavesBothOptionsAndStopsTheServiceUnlessMessagesAreKept() {
		MainActivity act = start();
		act.onBackPressed();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否要退出程序？", shadowOf(dlg).getTitle().toString());
		CheckBox receiveMsg = dlg.findViewById(R.id.check_btn);
		CheckBox sendLoc = dlg.findViewById(R.id.check_btn2);
		// With no saved choice, both boxes start checked.
		assertTrue(receiveMsg.isChecked() && sendLoc.isChecked());

		// The label click below checks that the location box can no longer be turned back on.
		receiveMsg.performClick(); // off: the location box goes off too, and its label cannot turn it on
		assertFalse(sendLoc.isChecked());
		dlg.findViewById(R.id.tv2).performClick();
		assertFalse(sendLoc.isChecked());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Each default is the opposite of the expected value, so a preference that was never
		// written fails the check.
		assertFalse(SysUtil.getBooleanPref("com.dranenix.pref.EXIT_BUT_RECEIVE_MSG", true));
		assertFalse(SysUtil.getBooleanPref("com.dranenix.pref.EXIT_BUT_SEND_LOCATION", true));
		// With message receiving turned off, exiting stops LoginLocateService.
		Intent stopped = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(LoginLocateService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(act.isFinishing());
	}

	@Test
	public void exitKeepingMessagesKeepsTheServiceRunning() {
		MainActivity act = start();
		act.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Confirming without touching the boxes saves both as true; the false defaults mean only
		// written values pass.
		assertTrue(SysUtil.getBooleanPref("com.dranenix.pref.EXIT_BUT_RECEIVE_MSG", false));
		assertTrue(SysUtil.getBooleanPref("com.dranenix.pref.EXIT_BUT_SEND_LOCATION", false));
		Application app = RuntimeEnvironment.getApplication();
		// With messages kept, the service was started and no stop is recorded.
		assertEquals(LoginLocateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(null, shadowOf(app).getNextStoppedService());
		assertTrue(act.isFinishing());
	}

	@Test
	public void withoutNetworkShowNetDlgOffersTheSettings() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network before the build makes the network dialog appear during
		// setup.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity act = start();
		assertEquals("登录", ((TextView) act.findViewById(R.id.profile_state)).getText().toString());
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络提示", shadowOf(dlg).getTitle().toString());

		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the system wireless settings.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());

		// not logged in: the profile button leads to login / register
		act.findViewById(R.id.profile).performClick();
		assertEquals(LogRegActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}
}
