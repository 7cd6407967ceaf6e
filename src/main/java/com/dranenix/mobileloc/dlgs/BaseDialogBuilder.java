package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Base of the app's dialogs: an AlertDialog builder whose subclasses fill the dialog in create().
 * The buttons named with setBtnName report to the DialogClickListener set with setOnClickListener
 * (positive: onOK, negative: onCancel); the listener is looked up when the button is clicked, so it
 * may be set after create() and before show().
 */
public class BaseDialogBuilder extends AlertDialog.Builder {
	protected Activity mActivity;
	private DialogClickListener mClickListener;

	private final DialogInterface.OnClickListener mBtnListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mClickListener == null) {
				return;
			}
			if (which == DialogInterface.BUTTON_POSITIVE) {
				mClickListener.onOK(dialog, new Bundle());
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				mClickListener.onCancel(dialog, new Bundle());
			}
		}
	};

	public BaseDialogBuilder(Activity context) {
		super(context);
		mActivity = context;
	}

	public void setOnClickListener(DialogClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * @param whichButton DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL
	 */
	public void setBtnName(int whichButton, String name) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			setPositiveButton(name, mBtnListener);
		} else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
			setNegativeButton(name, mBtnListener);
		} else {
			setNeutralButton(name, mBtnListener);
		}
	}

	public void setBtnName(int whichButton1, int nameRes1, int whichButton2, int nameRes2) {
		setBtnName(whichButton1, mActivity.getString(nameRes1));
		setBtnName(whichButton2, mActivity.getString(nameRes2));
	}

	/**
	 * What the dialog's buttons report. Both calls close the dialog; subclasses that override them
	 * call super first.
	 */
	public static class DialogClickListener {
		public void onOK(DialogInterface dlg, Bundle data) {
			dlg.dismiss();
		}

		public void onCancel(DialogInterface dlg, Bundle data) {
			dlg.dismiss();
		}
	}
}
