/*
 * Builds the no-network dialog: its positive button opens the system wireless settings, and the
 * negative button only closes it.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Tells that there is no network and offers the system's network settings.
 */
public class ShowNetDlg extends BaseDialogBuilder {

	public ShowNetDlg(Activity context) {
		super(context);
	}

	@Override
	public AlertDialog create() {
		setTitle("网络提示");
		setMessage("当前没有可用的网络，请检查网络设置！");
		setBtnName(DialogInterface.BUTTON_POSITIVE, "设置网络");
		setBtnName(DialogInterface.BUTTON_NEGATIVE, "取消");
		// Setting the listener here replaces any listener the caller set before create(); onOK
		// calls super first, so the dialog closes before the settings screen starts.
		setOnClickListener(new DialogClickListener() {
			@Override
			public void onOK(DialogInterface dlg, Bundle data) {
				super.onOK(dlg, data);
				mActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		return super.create();
	}
}
