/*
 * Checks the location calls of the shared HttpManager instance. These cover uploading cached
 * traces and downloading them again, uploading a position and finding it by uid and by distance,
 * number formatting in a locale with decimal commas, and the region lookup for a phone number. The
 * trace test works through DbCacheHolder, which records which local traces the backend has taken.
 */
package com.dranenix.mobileloc.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.vos.LocationVo;
import com.dranenix.mobileloc.vos.Trace;
import com.dranenix.mobileloc.vos.UserLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Traces, positions and the phone-region lookup through HttpManager.get(), against the running stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HttpLocationTest {
	private final HttpManager.IHttpManager http = HttpManager.get();

	private static Location at(double lat, double lon) {
		// Positions here carry only a latitude and a longitude.
		Location loc = new Location("BAIDU");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		return loc;
	}

	@Test
	public void tracesUploadedOnOneDeviceDownloadOnAnother() throws Exception {
		String phone = HttpAccountTest.newPhone();
		http.register("PHONE", phone, "pw1", "M", "Tom");
		AccManager.get().login("PHONE", phone, "pw1");
		for (int i = 1; i <= 2; i++) {
			List<Trace.TracePoint> points = Arrays.asList(new Trace.TracePoint(116.40, 39.90), new Trace.TracePoint(116.41, 39.90 + i / 100.0));
			// Each trace gets the next local id. Trace i starts at 1000·i ms, ends at 2000·i ms,
			// is 1200·i m long, and has its second point i hundredths of a degree north of 39.90.
			DbCacheHolder.addTrace(new Trace(DbCacheHolder.getLastTraceId() + 1, 1000L * i, 2000L * i, 1200.0 * i, points), false);
		}
		// After upload, both traces have cloud ids and none remain unsynced, so asking with all
		// known ids downloads nothing.
		http.uploadTraces(DbCacheHolder.getTraces(true));
		List<Long> synced = DbCacheHolder.getCloudIds();
		assertEquals(2, synced.size());
		assertEquals(0, DbCacheHolder.getTraces(true).size());
		assertEquals(0, http.downloadTraces(synced).size());

		// a second device of the same account, holding no traces yet
		List<Trace> got = http.downloadTraces(new ArrayList<Long>());
		assertEquals(2, got.size());
		// Only trace 2 starts at 2000 ms, so it has 2400 m and a second point at 39.92.
		Trace second = got.get(0).getStartTime() == 2000L ? got.get(0) : got.get(1);
		assertEquals(2400.0, second.getDistance(), 0.001);
		assertEquals(39.92, second.takePoints().get(1).lat, 1e-9);
		assertTrue(synced.contains((long) second.getCloudId()));
		// Logging out leaves no current user for later tests.
		AccManager.get().logout();
	}

	@Test
	public void positionUploadedThenReadByUidAndByDistance() throws Exception {
		String near = HttpAccountTest.registerAndLogin(http, HttpAccountTest.newPhone(), "F");
		http.uploadLocation(at(31.2001, 121.5001));
		// Logging in as a second, male user means the first user's position is read by someone
		// else.
		HttpAccountTest.registerAndLogin(http, HttpAccountTest.newPhone(), "M");

		Location read = http.downloadLocation(Arrays.asList(near), 30000).get(0);
		assertEquals(31.2001, read.getLatitude(), 1e-9);
		// The downloaded position carries its owner's uid in its extras.
		assertEquals(near, read.getExtras().getString("com.dranenix.extra.UID"));

		// The search takes longitude before latitude. The uploaded point is about 11 m north and
		// 9.5 m east of the search centre, roughly 15 m away, which lies inside the asserted 0–50
		// range.
		List<UserLocation> found = http.searchUsersByRange(121.5, 31.2, 500, 60000, "F", 0, 50);
		boolean seen = false;
		for (UserLocation ul : found) {
			if (ul.uid.equals(near)) {
				seen = true;
				assertTrue(ul.distance > 0 && ul.distance < 50);
			}
		}
		assertTrue(seen);
		// Searching for "M" must not return the female user.
		for (UserLocation ul : http.searchUsersByRange(121.5, 31.2, 500, 60000, "M", 0, 50))
			assertTrue(!ul.uid.equals(near));
	}

	@Test
	public void positionSentWithDecimalPointsInACommaLocale() {
		Locale locale = Locale.getDefault();
		// German uses a comma as the decimal separator, yet the values must still be formatted
		// with a point; the default is restored in finally so other tests keep their locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			LocationVo loc = new LocationVo(at(31.25, 121.5));
			loc.setAccuracy(12.5f);
			assertEquals("31.25", loc.toLocExt().lat);
			assertEquals("12.5", loc.toLocExt().accuracy);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void regionOfAnUnregisteredPhoneNumber() throws Exception {
		assertEquals("北京 北京", http.getAddressByPhone("13800138000"));
		// A number with no known region gives null.
		assertEquals(null, http.getAddressByPhone("19999999999"));
	}
}
