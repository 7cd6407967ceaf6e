/*
 * Builds a confirm dialog from the title and message given at construction; the caller's
 * DialogClickListener receives the button presses.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A question to confirm: title, message, and the buttons 确定 / 取消.
 */
public class MsgDlg extends BaseDialogBuilder {
	private String mTitle;
	private String mMsg;

	public MsgDlg(Activity context, String title, String msg) {
		super(context);
		mTitle = title;
		mMsg = msg;
	}

	/**
	 * Everything is set inside create(), which AlertDialog.Builder.show() also calls, so both
	 * routes build the same dialog.
	 */
	@Override
	public AlertDialog create() {
		setTitle(mTitle);
		setMessage(mMsg);
		setBtnName(DialogInterface.BUTTON_POSITIVE, "确定");
		setBtnName(DialogInterface.BUTTON_NEGATIVE, "取消");
		return super.create();
	}
}
