package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dranenix.acmn.utils.java.CommUtil;

/**
 *         对话框输入框，当输入不合法的字符时，输入框会自动删除该字符。
 */
public class InputDlg extends BaseDialogBuilder {
    private String mTitle;
    private String mEditTextHint;
    private EditText mEditText;

    public InputDlg(Activity context,String title,String hint) {
        super(context);
        mTitle = title;
        mEditTextHint = hint;
        // create() runs in the constructor so the EditText exists as soon as the dialog is built.
        // getInputMsg depends on that.
        create();
    }

    @Override
    public AlertDialog create() {
        setTitle(mTitle);
        mEditText = new EditText(mActivity);
        mEditText.setHint(mEditTextHint);
        setView(mEditText);
        setBtnName(DialogInterface.BUTTON_POSITIVE,"确定");
        setBtnName(DialogInterface.BUTTON_NEGATIVE,"取消");
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Only the character just before the cursor is checked. For example, with the
                // cursor at 3 after typing, the character at index 2 is tested and deleted if
                // invalid.
                int index = mEditText.getSelectionStart();
                // A cursor at position 0 has no character before it to check.
                if (index<1)return;
                if (!CommUtil.isValidChar(s.charAt(index-1))){
                    // Changing the Editable here makes the watcher run again, which re-checks the
                    // new character before the cursor.
                    s.delete(index-1,index);
                }
            }
        });
        return super.create();
    }

    public String getInputMsg(){
        return mEditText.getText().toString();
    }
}
