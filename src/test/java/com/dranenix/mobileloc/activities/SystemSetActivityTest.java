/*
 * Tests SystemSetActivity's two preferences. The location test picks the third frequency option,
 * registers a listener on a fresh LocationManager, simulates one fix and advances the main
 * looper's clock to see when the next callback comes. The vibration test toggles the message-alert
 * switch twice and checks the preference value and whether VidUtil.playMedia makes the shadowed
 * vibrator run.
 */
package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.RadioButton;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.managers.LocationManager;
import com.dranenix.mobileloc.utils.VidUtil;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

public class SystemSetActivityTest extends AccountTestBase {

	@Test
	public void locationClientFollowsChosenInterval() {
		// Location permissions are granted before the manager is rebuilt and started.
		shadowOf(VLib.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager.get().destroy(); // a fresh one on this run's device
		SystemSetActivity act = start(SystemSetActivity.class);
		assertTrue(((RadioButton) act.findViewById(R.id.rb0_0)).isChecked());
		act.findViewById(R.id.loc_frequency_2).performClick();
		// The option stores 600000 ms, which is 10 minutes, under LOC_FREQUENCY, and unchecks the
		// default option.
		assertEquals(10 * 60 * 1000, SysUtil.getIntPref("com.dranenix.pref.LOC_FREQUENCY"));
		assertFalse(((RadioButton) act.findViewById(R.id.rb0_0)).isChecked());

		final AtomicInteger fixes = new AtomicInteger();
		LocationManager.get().addListener(new LocationManager.AbsLocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				fixes.incrementAndGet();
			}
		});
		LocationManager.get().start();
		Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		fix.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) act.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		// Running the main looper delivers the simulated fix, giving exactly one callback.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.get());
		// 6 minutes is under the 10-minute interval, so no second callback; after 11 minutes in
		// all a second one arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertEquals(1, fixes.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals(2, fixes.get());
		// Destroys the singleton so its timer and listener do not carry over into other tests.
		LocationManager.get().destroy();
	}

	@Test
	public void messageAlertVibratesOnlyWhenSwitchedOn() {
		SystemSetActivity act = start(SystemSetActivity.class);
		Vibrator vibrator = (Vibrator) VLib.app().getSystemService(Context.VIBRATOR_SERVICE);
		// The first tap turns the setting off ("N") and the second turns it back on ("Y").
		// playMedia vibrates only when the setting is "Y".
		act.findViewById(R.id.msg_notify_vibration).performClick();
		assertEquals("N", SysUtil.getPref("com.dranenix.pref.MSG_NOTIFY_VIBRATION"));
		VidUtil.playMedia();
		assertFalse(shadowOf(vibrator).isVibrating());

		act.findViewById(R.id.msg_notify_vibration).performClick();
		assertEquals("Y", SysUtil.getPref("com.dranenix.pref.MSG_NOTIFY_VIBRATION"));
		VidUtil.playMedia();
		assertTrue(shadowOf(vibrator).isVibrating());
	}
}
