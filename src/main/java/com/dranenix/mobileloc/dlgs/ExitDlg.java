/*
 * Builds an exit-confirmation dialog with two checkboxes whose starting states come from two
 * boolean preferences, each defaulting to true, and lets the caller read the boxes afterwards. The
 * second box depends on the first. Unchecking the first, either directly or through its label
 * text, also clears and locks the second. Checking the first again only unlocks the second. create
 * must run before isStillReceiveMsg or isStillSendLoc, because create is what assigns the boxes
 * they read.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;

/**
 * 退出对话框
 *
 */
public class ExitDlg extends BaseDialogBuilder {
    private CheckBox mReceiveMsgBox;
    private CheckBox mSendLocBox;
    public ExitDlg(Activity context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        setTitle("是否要退出程序？");
        setBtnName(DialogInterface.BUTTON_POSITIVE, "确定");
        setBtnName(DialogInterface.BUTTON_NEGATIVE, "取消");
        // The two text views tv and tv2 act as labels. Their clicks go to mClickListener, which
        // toggles the matching box under the same lock rule.
        View view = SysUtil.inflate(R.layout.exit_dlg);
        mReceiveMsgBox = (CheckBox) view.findViewById(R.id.check_btn);
        mSendLocBox = (CheckBox) view.findViewById(R.id.check_btn2);
        view.findViewById(R.id.tv).setOnClickListener(mClickListener);
        view.findViewById(R.id.tv2).setOnClickListener(mClickListener);
        boolean receiveMsg = SysUtil.getBooleanPref("com.dranenix.pref.EXIT_BUT_RECEIVE_MSG", true);
        boolean sendLoc = SysUtil.getBooleanPref("com.dranenix.pref.EXIT_BUT_SEND_LOCATION", true);
        mReceiveMsgBox.setChecked(receiveMsg);
        // The lock applies to the restored states too: with the first box off the second is off
        // and locked.
        mSendLocBox.setChecked(receiveMsg && sendLoc);
        mSendLocBox.setClickable(receiveMsg);
        // This runs on every change of the first box, including the setChecked calls made by the
        // label listener. Turning the box back on unlocks the second box but leaves it unchecked.
        mReceiveMsgBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                if (isChecked==false){
                    mSendLocBox.setChecked(false);
                    mSendLocBox.setClickable(false);
                }else {
                    mSendLocBox.setClickable(true);
                }
            }
        });
        setView(view);
        return super.create();
    }

    /**
     * Both getters read the live box state. They need create to have run first; before that the
     * fields are null.
     */
    public boolean isStillReceiveMsg(){
        return mReceiveMsgBox.isChecked();
    }
    
    public boolean isStillSendLoc(){
        return mSendLocBox.isChecked();
    }
    
    /**
     * Both labels share this listener. Case tv mirrors the first box's own change listener, so the
     * lock holds whether the box or its label is clicked.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv:
                    if (mReceiveMsgBox.isChecked()){
                        mReceiveMsgBox.setChecked(false);
                        mSendLocBox.setChecked(false);
                        mSendLocBox.setClickable(false);
                    }else {
                        mReceiveMsgBox.setChecked(true);
                        mSendLocBox.setClickable(true);
                    }
                    break;
                case R.id.tv2:
                    // A locked second box is not checked through its label either.
                    if (mSendLocBox.isChecked()){
                        mSendLocBox.setChecked(false);
                    }else if (mSendLocBox.isClickable()){
                        mSendLocBox.setChecked(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
