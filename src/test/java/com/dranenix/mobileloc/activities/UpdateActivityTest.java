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
import android.widget.TextView;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	@Test
	public void downloadsTheNewVersionToTheSdcardWithProgressThenInstalls() throws Exception {
		byte[] apk = new byte[200 * 1024];
		new Random(7).nextBytes(apk);
		File served = new File(MainScreenTest.stubData(), "res/apk/" + Config.APK_NAME + ".apk");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), apk);

		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, UpdateActivity.class).putExtra("com.dranenix.extra.UPDATE_URL", Config.URL_LATEST_APK);
		UpdateActivity act = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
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
		MainScreenTest.waitFor(act::isFinishing);

		File apkFile = new File(VLib.getSdcardDir(), "apk/" + Config.APK_NAME + ".apk");
		assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
		assertTrue(progress.toString(), progress.size() > 10 && progress.contains("50%"));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apkFile), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
