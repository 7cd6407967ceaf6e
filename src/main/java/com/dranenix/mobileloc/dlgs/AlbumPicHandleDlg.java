/*
 * A two-choice dialog for the album photo at one adapter position: make it the avatar, or delete
 * it. Setting the avatar runs on a pool thread, downloads the original into the cache when no
 * cached copy exists, dismisses the progress dialog on the main thread, then asks the host to
 * start cropping. Deleting removes the photo on the server, refreshes the album, and removes the
 * local cached and thumbnail files. Both paths cast the host activity to AccountSetActivity, so it
 * must be one.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.activities.AccountSetActivity;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.ui.adapters.GridViewAlbumAdapter;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.VidUtil;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 设置为头像 和删除对话框
 */
public class AlbumPicHandleDlg extends BaseDialogBuilder{
	
	private int mPosition;
	private GridViewAlbumAdapter mAlbumAdapter;
	public AlbumPicHandleDlg(Activity context,GridViewAlbumAdapter albumAdapter,int position) {
		super(context);
		this.mAlbumAdapter=albumAdapter;
		this.mPosition=position;
	}

	public AlertDialog create(){
		String[] items = {"设置为头像", "删除"};
		this.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String photoPath = (String) mAlbumAdapter.getItem(mPosition);
				// Takes the text after the last slash, e.g. "a/b/p1.jpg" gives "p1.jpg". The same
				// name keys the server delete and the local cache paths.
				final String photoName = photoPath.substring(photoPath.lastIndexOf("/") + 1);
				final String thumbnailPhotoName = AvatarUtil.toThumbJpgSuffix(photoName);
				
				// 设置为头像
				if (which == 0) {
					
					// Shown on the main thread and dismissed from the worker through
					// MainThreadHandler.
					final ProgressDialog progress = ProgressDialog.show(mActivity, "温馨提示", "正在努力加载中...");
					progress.show();
					ThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							// The remote address is used only when no cached copy exists.
							final String photoUri = mAlbumAdapter.getAlbumPhotoUri(mPosition);

							// 如果不存在原图，要缓存起来
							final File srcPicFile = new File(VLib.getSdcardDir(), FileStorage.buildCachePath(photoName));
							// Downloads only when there is no cached copy. A failed download is
							// logged, and no crop starts without the file.
							if (!srcPicFile.exists()) {
								try {
									HttpManager.get().getFile(photoUri, FileStorage.buildCachePath(photoName));
								} catch (VidException e) {
									VidUtil.processException(e);
								} catch (FileNotFoundException e) {
									VLog.e("test", e);
								}
							}
							// Dismissal is posted because this code runs on a pool thread, not the
							// UI thread.
							MainThreadHandler.post(new Runnable() {
								
								@Override
								public void run() {
									if(progress!=null){
										progress.dismiss();
									}
								}
							});
							if (srcPicFile.exists()) {
								((AccountSetActivity)mActivity).startPhotoZoom(Uri.fromFile(new File(photoPath)));
							}
						}
					});
				}
				// 从相册中删除
				else if (which == 1) {
					ThreadPool.execute(new Runnable() {
						public void run() {
							try {
								// A failed server delete goes to processException, but the album
								// refresh and local file removal below still run.
								HttpManager.get().deletePhoto(photoName);
							} catch (VidException e) {
								VidUtil.processException(e);
							}
								((AccountSetActivity)mActivity).initAlbum();
								// Removes the cached original and then its thumbnail, each only if
								// present.
								File photo = new File(VLib.getSdcardDir(), FileStorage.buildCachePath(photoName));
								if (photo.exists()) {
									photo.delete();
								}
								File thumbnailPhoto = new File(VLib.getSdcardDir(), FileStorage.buildThumbnailPath(thumbnailPhotoName));
								if (thumbnailPhoto.exists()) {
									thumbnailPhoto.delete();
								}
							}
					});
				}
			}
		});
		return super.create();
	}
	

}
