/*
 * A two-choice dialog that launches either the gallery picker or the camera with
 * startActivityForResult on the host activity. Both use the same request code, and the host's
 * result handler must deal with the returned image. For the camera choice, the output file is
 * remembered so the host can read it back through getTakePicFile.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.mobileloc.FileStorage;

import java.io.File;

/**
 * 选择照片的对话框，只是把从相册选择的图片，和利用摄像头拍摄的图片的利用startActivityForResult分发出去
 * 如果要用到选择后的图片，请自行处理startActivityForResult的返回事件
 *
 */
public class AlbumPicChooseDlg extends BaseDialogBuilder{
	
	/**
	 * Both choices return with this same request code.
	 */
	private int mReqCode;
	/**
	 * Null until the camera choice is picked; each pick replaces it with a new file.
	 */
	private File mAlbumPicFile;
	
	public AlbumPicChooseDlg(Activity context,int reqCode) {
		super(context);
		this.mReqCode=reqCode;
	}

	public AlertDialog create(){
		String[] items = {"从相册选择", "拍照"};
		setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// 从相册中选择
					Intent chooseIntent = new Intent();
					chooseIntent.setType("image/*");
					chooseIntent.setAction(Intent.ACTION_GET_CONTENT);
					mActivity.startActivityForResult(chooseIntent, mReqCode);
				} else if (which == 1) {
					// 拍照
					try {
						Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The name is "tmp", then the current time in milliseconds, then ".jpg",
						// e.g. tmp123.jpg, placed under the cache path on the sdcard.
						String tmpPic = "tmp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
						mAlbumPicFile = new File(VLib.getSdcardDir(), FileStorage.buildCachePath(tmpPic));
						// The camera writes its full image to this file rather than returning it
						// in the result intent.
						takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mAlbumPicFile));
						mActivity.startActivityForResult(takePicIntent, mReqCode);
					} catch (Exception e) {
						VLog.e("test", e);
					}
				}
			}
		});
		return  super.create();
	}

	/**
	 * 获取拍摄的图片
	 * @return
	 */
	public File getTakePicFile() {
		return mAlbumPicFile;
	}
}
