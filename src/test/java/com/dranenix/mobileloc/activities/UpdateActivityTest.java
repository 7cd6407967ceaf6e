/*
 * Drives the update screen's download button and checks three outcomes. A served package is saved
 * to the sd card with progress shown, then handed to the package installer. A response with no
 * length still completes. A failing address brings the download button back. The first test places
 * its file in the directory MainScreenTest.stubData() serves, the second runs its own local HTTP
 * server, and all three wait on the activity through MainScreenTest.waitFor.
 */
package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	@Test
	public void downloadsTheNewVersionToTheSdcardWithProgressThenInstalls() throws Exception {
		// 200 * 1024 = 204800 bytes from a fixed seed: large enough for the download to report
		// many progress steps, and the same bytes on every run.
		byte[] apk = new byte[200 * 1024];
		new Random(7).nextBytes(apk);
		// The file goes under res/apk in the served data directory, where the download of
		// Config.URL_LATEST_APK is expected to find it.
		File served = new File(MainScreenTest.stubData(), "res/apk/" + Config.APK_NAME + ".apk");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), apk);

		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, UpdateActivity.class).putExtra("com.dranenix.extra.UPDATE_URL", Config.URL_LATEST_APK);
		UpdateActivity act = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		// Collects every text the percent label takes, so the test can count the updates
		// afterwards.
		final List<String> progress = new ArrayList<String>();
		((TextView) act.findViewById(R.id.percent)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				progress.add(s.toString());
			}
		});
		act.findViewById(R.id.download).performClick();
		// The activity finishes itself once it has started the install, so its finishing marks the
		// end of the download.
		MainScreenTest.waitFor(act::isFinishing);

		File apkFile = new File(VLib.getSdcardDir(), "apk/" + Config.APK_NAME + ".apk");
		assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
		// More than ten updates and an exact "50%" show that the label tracked progress rather
		// than jumping to the end; the collected list serves as the failure message.
		assertTrue(progress.toString(), progress.size() > 10 && progress.contains("50%"));
		// The install request is the next activity started on the application: a VIEW intent on
		// the saved file with the package-archive MIME type.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apkFile), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	/**
	 * Opens the update screen for the given address and starts the download at once; callers then
	 * wait on the returned activity.
	 */
	private static UpdateActivity open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class).putExtra("com.dranenix.extra.UPDATE_URL", url);
		UpdateActivity act = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		act.findViewById(R.id.download).performClick();
		return act;
	}

	@Test
	public void aResponseWithoutContentLengthStillInstalls() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress() to build
		// the address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0); // chunked, no length
			ex.getResponseBody().write(new byte[50 * 1024]);
			ex.close();
		});
		server.start();
		try {
			UpdateActivity act = open("http://127.0.0.1:" + server.getAddress().getPort() + "/new.apk");
			MainScreenTest.waitFor(act::isFinishing);
			assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void aFailedDownloadSaysSoAndOffersItAgain() throws Exception {
		// No file by this name is served, so the request fails.
		UpdateActivity act = open(Config.WEB_RES_SERVER + "/apk/none.apk");
		MainScreenTest.waitFor(() -> "下载失败".equals(((TextView) act.findViewById(R.id.loading)).getText().toString()));
		// After the failure the download button is shown again and the stop button is hidden, so
		// the user can retry.
		assertEquals(View.VISIBLE, act.findViewById(R.id.download).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.stop).getVisibility());
	}
}
