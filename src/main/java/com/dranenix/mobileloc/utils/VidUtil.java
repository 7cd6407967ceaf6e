package com.dranenix.mobileloc.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.LocationManager;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.mobileloc.vos.UserLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The app's helpers: sharing, input checks, error display, friend search, nearby search, views.
 */
public class VidUtil {
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Pattern PWD = Pattern.compile("^[A-Za-z0-9_]*$");
	/** Users per page of the nearby search. */
	private static final int NEARBY_PAGE_SIZE = 10;

	/**
	 * Opens the system's share chooser with the text and, if given, the picture (saved as a PNG in
	 * the cache folder).
	 */
	public static void share(String text, Bitmap bm) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (bm != null) {
			File file = new File(VLib.getSdcardDir(), FileStorage.buildCachePath("share.png"));
			AvatarUtil.saveBitmap2file(bm, 100, file);
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		} else {
			intent.setType("text/plain");
		}
		Intent chooser = Intent.createChooser(intent, "分享");
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		VLib.app().startActivity(chooser);
	}

	/**
	 * A dialog without title at the bottom of the screen, as wide as the screen, holding the view.
	 */
	public static Dialog getBottomDialog(Activity act, View view) {
		Dialog dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		return dialog;
	}

	/** A mainland mobile number: 11 digits starting with 13..19. */
	public static boolean isPhoneNO(String s) {
		return s != null && PHONE.matcher(s).matches();
	}

	public static boolean isEmailFormat(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	/** True when the password has letters, digits and '_' only. */
	public static boolean isPwdFormat(String s) {
		return s != null && PWD.matcher(s).matches();
	}

	/** Shows the warning at the field and puts the cursor there. */
	public static void setWarnText(EditText et, String warn) {
		et.requestFocus();
		et.setError(warn);
	}

	/** Shows what went wrong as a toast; may be called from any thread. */
	public static void processException(Throwable e) {
		VLog.e("test", e);
		String msg;
		if (e instanceof VidException) {
			switch (((VidException) e).getCode()) {
			case 50:
				msg = "网络连接失败，请检查网络！";
				break;
			case 2:
				msg = "参数错误！";
				break;
			case 3:
				msg = "登录已失效，请重新登录！";
				break;
			case 10:
				msg = "已存在！";
				break;
			case 11:
				msg = "没有数据！";
				break;
			default:
				msg = "操作失败：" + e.getMessage();
				break;
			}
		} else {
			msg = "操作失败：" + e.getMessage();
		}
		MainThreadHandler.makeToast(msg);
	}

	/**
	 * Looks an account (phone number or email) up on the server (blocking). Empty: not found;
	 * {true: uid}: a user; {false: region or null}: a phone number of no user, with the number's
	 * region (null for a number that has none).
	 */
	public static Map<Boolean, String> search(String account) {
		Map<Boolean, String> result = new HashMap<Boolean, String>();
		boolean isPhone = isPhoneNO(account);
		try {
			List<User> users = HttpManager.get().getUserInfo(
					(isPhone ? User.AccType.PHONE : User.AccType.EMAIL).name(), account);
			if (users != null && !users.isEmpty()) {
				result.put(true, users.get(0).uid);
			} else if (isPhone) {
				result.put(false, HttpManager.get().getAddressByPhone(account));
			}
		} catch (VidException e) {
			processException(e);
		}
		return result;
	}

	/**
	 * One page (from 1) of the users near the own position, with the filter the nearby screen
	 * saved (gender, distance, refresh time; -1 = any), nearest first. Null while the own position
	 * is unknown.
	 */
	public static Map<User, UserLocation> getNearbyFilteredFriends(int page) throws VidException {
		Location cur = LocationManager.get().getCurLocation();
		if (cur == null) {
			return null;
		}
		int gender = SysUtil.getIntPref("com.dranenix.pref.NEARBY_GENDER");
		int distance = SysUtil.getIntPref("com.dranenix.pref.NEARBY_DISTANCE");
		int refreshTime = SysUtil.getIntPref("com.dranenix.pref.NEARBY_REFRESH_TIME");
		String sex = gender == 0 ? "M" : gender == 1 ? "F" : null;
		List<UserLocation> locs = HttpManager.get().searchUsersByRange(cur.getLongitude(), cur.getLatitude(),
				distance, refreshTime, sex, page, NEARBY_PAGE_SIZE);
		Map<User, UserLocation> result = new LinkedHashMap<User, UserLocation>();
		if (locs == null || locs.isEmpty()) {
			return result;
		}
		List<String> uids = new ArrayList<String>();
		for (UserLocation loc : locs) {
			uids.add(loc.uid);
		}
		List<User> users = HttpManager.get().getMultUserInfo(uids);
		for (UserLocation loc : locs) {
			for (User user : users) {
				if (loc.uid.equals(user.uid)) {
					result.put(user, loc);
					break;
				}
			}
		}
		return result;
	}

	/** Opens the system's installer for the APK. */
	public static void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		VLib.app().startActivity(intent);
	}

	/** The file behind a picked picture: a file:// path, or the media store's path of a content:// one. */
	public static String getFilePath(Context ctx, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor c = ctx.getContentResolver().query(uri, proj, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		} finally {
			c.close();
		}
	}

	/** [width, height] the view wants, measured unbounded. */
	public static int[] getViewMeasure(View v) {
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		v.measure(spec, spec);
		return new int[] { v.getMeasuredWidth(), v.getMeasuredHeight() };
	}

	/** [x, y] of the view on the screen. */
	public static int[] getAbsolutePosition(View v) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		return xy;
	}

	/** [left, right, top, bottom] of the view on the screen. */
	public static int[] getWindowPosition(View v) {
		int[] xy = getAbsolutePosition(v);
		int[] wh = v.getWidth() > 0 ? new int[] { v.getWidth(), v.getHeight() } : getViewMeasure(v);
		return new int[] { xy[0], xy[0] + wh[0], xy[1], xy[1] + wh[1] };
	}

	/** length items of the array from start on. */
	public static String[] getSplitStr(String[] strs, int start, int length) {
		return Arrays.copyOfRange(strs, start, start + length);
	}

	/** The array cut into pieces of size items (the last may be shorter). */
	public static List<int[]> splitIntList(int[] ints, int size) {
		List<int[]> list = new ArrayList<int[]>();
		for (int i = 0; i < ints.length; i += size) {
			list.add(Arrays.copyOfRange(ints, i, Math.min(ints.length, i + size)));
		}
		return list;
	}

	/**
	 * The new-message alert: the notification sound and a vibration, as the system settings screen
	 * saved them (both on until switched off).
	 */
	public static void playMedia() {
		Context app = VLib.app();
		if (!"N".equals(SysUtil.getPref("com.dranenix.pref.MSG_NOTIFY_VOICE"))) {
			Ringtone ringtone = RingtoneManager.getRingtone(app,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null) {
				ringtone.play();
			}
		}
		if (!"N".equals(SysUtil.getPref("com.dranenix.pref.MSG_NOTIFY_VIBRATION"))) {
			Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(300);
			}
		}
	}

	/** Whether one of the app's screens is in front. */
	@SuppressWarnings("deprecation")
	public static boolean isTopActivity() {
		Context app = VLib.app();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& app.getPackageName().equals(tasks.get(0).topActivity.getPackageName());
	}
}
