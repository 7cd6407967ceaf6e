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
    /**
     * The first box controls whether the second can be used. Unchecking it also clears and locks
     * the second box.
     */
    private CheckBox mCheckBox1;
    private CheckBox mCheckBox2;
    public ExitDlg(Activity context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        // Nothing is saved here. Callers read the two boxes through isStillReceiveMsg and
        // isStillSendLoc after the dialog closes.
        setTitle("是否要退出程序？");
        setBtnName(DialogInterface.BUTTON_POSITIVE, "确定");
        setBtnName(DialogInterface.BUTTON_NEGATIVE, "取消");
        View view = SysUtil.inflate(R.layout.exit_dlg);
        mCheckBox1 = (CheckBox) view.findViewById(R.id.check_btn);
        mCheckBox2 = (CheckBox) view.findViewById(R.id.check_btn2);
        // The text labels beside the boxes toggle them too, so the whole row works as a touch
        // target.
        view.findViewById(R.id.tv).setOnClickListener(mClickListener);
        view.findViewById(R.id.tv2).setOnClickListener(mClickListener);
        // Both options default to checked when no preference has been stored yet.
        boolean isChecked = SysUtil.getBooleanPref("com.dranenix.pref.EXIT_BUT_RECEIVE_MSG", true);
        boolean isChecked2 = SysUtil.getBooleanPref("com.dranenix.pref.EXIT_BUT_SEND_LOCATION", true);
        mCheckBox1.setChecked(isChecked);
        // The lock applies to the restored states too: with the first box off the second is off
        // and locked.
        mCheckBox2.setChecked(isChecked && isChecked2);
        mCheckBox2.setClickable(isChecked);
        // This listener is attached after the saved states are restored, so restoring them does
        // not trigger it.
        mCheckBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                if (isChecked==false){
                    mCheckBox2.setChecked(false);
                    mCheckBox2.setClickable(false);
                }else {
                    mCheckBox2.setClickable(true);
                }
            }
        });
        setView(view);
        return super.create();
    }

    /**
     * Only valid after create(), which assigns the boxes.
     */
    public boolean isStillReceiveMsg(){
        return mCheckBox1.isChecked();
    }
    
    public boolean isStillSendLoc(){
        return mCheckBox2.isChecked();
    }
    
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Turning the first option off forces the second off and locks it. Turning it back
                // on only unlocks the second; it does not re-check it.
                case R.id.tv:
                    if (mCheckBox1.isChecked()){
                        mCheckBox1.setChecked(false);
                        mCheckBox2.setChecked(false);
                        mCheckBox2.setClickable(false);
                    }else {
                        mCheckBox1.setChecked(true);
                        mCheckBox2.setClickable(true);
                    }
                    break;
                case R.id.tv2:
                    // A locked second box is not checked through its label either.
                    if (mCheckBox2.isChecked()){
                        mCheckBox2.setChecked(false);
                    }else if (mCheckBox2.isClickable()){
                        mCheckBox2.setChecked(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
