/*
 * Shows a swipeable gallery of photos whose file paths, optional download URIs and starting index
 * come from the launching intent. Without URIs each photo is decoded straight from its path. With
 * URIs, each item first shows a local thumbnail. A pool thread then fetches the full photo into
 * the cache if no cached copy exists. A task posted through MainThreadHandler swaps in the full
 * image and hides the shared loading bar.
 */
package com.dranenix.mobileloc.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.ui.views.ViewPhotoGallery;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.VidUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class ViewPhotoActivity extends AbsVidActivity {

	private ProgressBar mLoadingBar;
	/**
	 * Paths and URIs are parallel arrays: index i of each refers to the same photo, and adapter
	 * positions index into both.
	 */
	private String[] mImagePaths;
	private String[] mPhotoUris;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_viewer);
		mLoadingBar = (ProgressBar) findViewById(R.id.loading);
		ViewPhotoGallery gallery = (ViewPhotoGallery) findViewById(R.id.gallery);
		Intent intent = getIntent();
		int curPosition = intent.getIntExtra("com.dranenix.extra.ALBUM_CURRENT_POSITION", 0);
		mImagePaths = intent.getStringArrayExtra("com.dranenix.extra.ALBUM_PATHS");
		mPhotoUris = intent.getStringArrayExtra("com.dranenix.extra.ALBUM_URIS");
		// The adapter reads the arrays assigned just above, so they must be set before it is
		// attached.
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setSelection(curPosition);
	}

	private class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context c) {
			this.mContext = c;
		}

		@Override
		public int getCount() {
			// The paths extra decides the item count, so it must be present; the URIs extra may be
			// absent.
			return mImagePaths.length;
		}

		@Override
		public Object getItem(int position) {
			return mImagePaths[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled views carry their Holder as a tag, so a view is created and tagged only
			// when none is passed in.
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = new ImageView(mContext);
				holder.imgView = (ImageView) convertView;
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.imgView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			if (mPhotoUris == null) {
				holder.imgView.setImageBitmap(AvatarUtil.getBitmapFromFile(mImagePaths[position]));
			} else {
				// 1. 显示缩略图
				final String srcPicName = mImagePaths[position].substring(mImagePaths[position].lastIndexOf("/") + 1);
				// The thumbnail sits on the SD card under the thumbnail path built from the photo
				// name with the thumb jpg suffix applied. The name is the text after the last
				// slash, so "/x/y/p1.jpg" gives "p1.jpg", and a path with no slash is used whole
				// because lastIndexOf returns -1.
				File thumbnailFile = new File(VLib.getSdcardDir(), FileStorage.buildThumbnailPath(AvatarUtil
						.toThumbJpgSuffix(srcPicName)));
				Bitmap thumbnailBitmap = AvatarUtil.getBitmapFromFile(thumbnailFile.getAbsolutePath());
				holder.imgView.setImageBitmap(thumbnailBitmap);
				// 2. 检测是否已有本地缓存
				mLoadingBar.setVisibility(View.VISIBLE);
				final Holder finalHolder = holder;
				// The cache check and download run off the main thread, and the cached file uses
				// the same photo name. A failed download is only reported, and the display step
				// still runs.
				ThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						File srcFile = new File(VLib.getSdcardDir(), FileStorage.buildCachePath(srcPicName));
						if (!srcFile.exists()) {
							// 3. 下载到本地缓存
							try {
								HttpManager.get().getFile(mPhotoUris[position], FileStorage.buildCachePath(srcPicName));
							} catch (VidException e) {
								VidUtil.processException(e);
							} catch (FileNotFoundException e) {
								VLog.e("test", e);
							}
						}
						// 4. 完成显示高清原图
						MainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								// This decodes the entry from mImagePaths for this position, not
								// the cache file path.
								Bitmap srcBm = AvatarUtil.getBitmapFromFile(mImagePaths[position]);
								finalHolder.imgView.setImageBitmap(srcBm);
								mLoadingBar.setVisibility(View.GONE);
							}
						});
					}
				});
			}
			return convertView;
		}

	}

	private class Holder {
		ImageView imgView;
	}

}
