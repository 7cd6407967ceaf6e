package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app of this surefire execution the way the launcher does (its MAIN/LAUNCHER activity from
 * the manifest, then the activities it starts in turn), and writes a PNG of the screen it ends on
 * (-Dlaunch.out=FILE.png) and that screen's visible texts (FILE.png.txt). Not a test: each app has a
 * subclass named Launch (com.dranenix.mobileloc.Launch, com.elnorex.phonelocation.Launch), run on its own
 * with mvn -o -q test -Dt=mobileloc/Launch (or phonelocation/Launch).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppLaunch {
	@Test
	public void launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		intent.setClassName(pkg, found.get(0).activityInfo.name);
		Activity shown = null;
		while (intent != null) {
			shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			settle();
			Intent next = shadowOf(shown).getNextStartedActivity();
			intent = shown.isFinishing() && next != null && next.getComponent() != null ? next : null;
		}
		View decor = shown.getWindow().getDecorView();
		int w = decor.getWidth() > 0 ? decor.getWidth() : 720, h = decor.getHeight() > 0 ? decor.getHeight() : 1280;
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		// a dialog the screen shows lies in its own window, drawn in the middle over a dimmed screen
		Dialog dialog = ShadowDialog.getLatestDialog();
		View dlgView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
		if (dlgView != null) {
			canvas.drawColor(0x99000000);
			canvas.translate((w - dlgView.getWidth()) / 2f, (h - dlgView.getHeight()) / 2f);
			dlgView.draw(canvas);
		}
		File out = new File(System.getProperty("launch.out",
				new File(System.getProperty("java.io.tmpdir"), "launch-" + pkg + ".png").getPath())).getAbsoluteFile();
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		try (PrintWriter pw = new PrintWriter(out.getPath() + ".txt", "UTF-8")) {
			pw.println("screen: " + shown.getClass().getName());
			texts(decor, pw);
			if (dlgView != null) {
				pw.println("dialog:");
				texts(dlgView, pw);
			}
		}
		System.out.println("launch: " + shown.getClass().getName() + " -> " + out);
	}

	/** Lets the app's background work and the main looper run for a moment, as a device would. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void texts(View v, PrintWriter pw) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			if (tv.getText().length() > 0) {
				pw.println(tv.getText());
			} else if (tv.getHint() != null && tv.getHint().length() > 0) {
				pw.println("(hint) " + tv.getHint());
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), pw);
			}
		}
	}
}
