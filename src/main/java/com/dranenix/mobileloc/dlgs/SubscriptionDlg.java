/*
 * Builds a two-button prompt asking the user to turn on the switch that lets others add them as a
 * friend. It sets no click listener itself, so the answer is handled only by a listener attached
 * from outside.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 *         添加好友前提示打开“允许别人加我好友”开关的对话框。
 */
public class SubscriptionDlg extends BaseDialogBuilder {

    public SubscriptionDlg(Activity context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        setTitle("温馨提示");
        setMessage("您好，添加别人为好友需要打开“允许别人加我好友”开关，是否打开？");
        setBtnName(DialogInterface.BUTTON_POSITIVE,"打开");
        setBtnName(DialogInterface.BUTTON_NEGATIVE,"取消");
        return super.create();
    }
}
