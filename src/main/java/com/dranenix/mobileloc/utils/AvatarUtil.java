package com.dranenix.mobileloc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Looper;
import android.widget.ImageView;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.vos.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Avatars and pictures: a user's avatar (cached on the sdcard, fetched from the resource server
 * once), round corners, gray, scaling, thumbnails and compressed copies.
 */
public class AvatarUtil {
	/** Longest side of a compressed album picture. */
	private static final int COMPRESSED_MAX_SIDE = 1024;
	private static final int THUMBNAIL_SIDE = 256;

	/**
	 * The user's avatar, round, in the view; the default avatar while it loads or when the user has
	 * none. May be called from any thread.
	 */
	public static void setAvatar(final User user, final ImageView iv) {
		setAvatar(user, iv, 255);
	}

	/** Like setAvatar, half transparent: the "selected" look. */
	public static void setTranslucentAvatar(User user, ImageView iv) {
		setAvatar(user, iv, 128);
	}

	private static void setAvatar(final User user, final ImageView iv, final int alpha) {
		final Runnable load = new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = toRoundCorner(getBitmapFromUser(user, false));
				MainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						iv.setImageBitmap(bm);
						iv.setImageAlpha(alpha);
					}
				});
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// no network on the main thread
			ThreadPool.execute(load);
		} else {
			load.run();
		}
	}

	/**
	 * The user's avatar picture: the cached file, fetched from the resource server when missing (or
	 * always, with refresh); the default avatar when the user has none or it can't be had. Blocks on
	 * the network.
	 */
	public static Bitmap getBitmapFromUser(User user, boolean refresh) {
		if (user != null && user.avatarUri != null && user.avatarUri.length() > 0) {
			String name = user.avatarUri.substring(user.avatarUri.lastIndexOf("/") + 1);
			String relPath = FileStorage.buildAvatarPath(name);
			File file = new File(VLib.getSdcardDir(), relPath);
			try {
				if (refresh || !file.exists()) {
					file.getParentFile().mkdirs();
					HttpManager.get().getFile(user.avatarUri, relPath);
				}
				Bitmap bm = getBitmapFromFile(file.getAbsolutePath());
				if (bm != null) {
					return bm;
				}
			} catch (Exception e) {
				VLog.e("test", "avatar of " + user.uid + ": " + e);
			}
		}
		return SysUtil.getBitmap(R.drawable.default_avatar);
	}

	/** The picture in the file, or null when there is none. */
	public static Bitmap getBitmapFromFile(String path) {
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/** The picture scaled to w x h. */
	public static Bitmap zoomImage(Bitmap bm, int w, int h) {
		Matrix matrix = new Matrix();
		matrix.postScale((float) w / bm.getWidth(), (float) h / bm.getHeight());
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	/** "a.jpg" to "a_s.jpg", the thumbnail's name (as the resource server names it). */
	public static String toThumbJpgSuffix(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name + "_s" : name.substring(0, dot) + "_s" + name.substring(dot);
	}

	/** Round: corners of a quarter of the shorter side. */
	public static Bitmap toRoundCorner(Bitmap bm) {
		return toRoundCorner(bm, Math.min(bm.getWidth(), bm.getHeight()) / 4);
	}

	public static Bitmap toRoundCorner(Bitmap bm, int radius) {
		Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, rect, rect, paint);
		return out;
	}

	/** The picture in shades of gray (an offline friend). */
	public static Bitmap toGrayBitmap(Bitmap bm) {
		Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(out).drawBitmap(bm, 0, 0, paint);
		return out;
	}

	/** Writes the picture to the file: PNG for a .png name, JPEG of the quality otherwise. */
	public static void saveBitmap2file(Bitmap bm, int quality, File file) {
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bm.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
					quality, out);
		} catch (IOException e) {
			VLog.e("test", e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				VLog.e("test", e);
			}
		}
	}

	/**
	 * A copy of the picture in the cache folder, at most COMPRESSED_MAX_SIDE on its longer side, as
	 * JPEG: what goes into the album.
	 */
	public static File getCompressedImgFile(File src) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= COMPRESSED_MAX_SIDE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
		File out = new File(VLib.getSdcardDir(),
				FileStorage.buildCachePath("img" + System.currentTimeMillis() + ".jpg"));
		saveBitmap2file(bm, 80, out);
		return out;
	}

	/** Writes the picture's thumbnail where the album looks for it. */
	public static void cacheThumbnailFile(File src) {
		Bitmap thumb = ThumbnailUtils.extractThumbnail(getBitmapFromFile(src.getAbsolutePath()), THUMBNAIL_SIDE,
				THUMBNAIL_SIDE);
		File thumbFile = new File(VLib.getSdcardDir(), FileStorage.buildThumbnailPath(toThumbJpgSuffix(src.getName())));
		// Written beside its place, then renamed: the album grid sees the thumbnail only when it is whole.
		File partFile = new File(thumbFile.getPath() + ".part");
		saveBitmap2file(thumb, 80, partFile);
		partFile.renameTo(thumbFile);
	}
}
