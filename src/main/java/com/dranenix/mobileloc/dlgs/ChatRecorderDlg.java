/*
 * Builds a two-button confirm dialog asking whether to cancel a voice clip. Its positive button is
 * labeled send and its negative button cancel.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ChatRecorderDlg extends BaseDialogBuilder {
    public ChatRecorderDlg(Activity context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        setTitle("温馨提示");
        setMessage("您要取消此段语音吗？");
        setBtnName(DialogInterface.BUTTON_POSITIVE,"发送");
        setBtnName(DialogInterface.BUTTON_NEGATIVE,"取消");
        return super.create();
    }
}
