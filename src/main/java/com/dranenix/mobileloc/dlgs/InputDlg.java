/*
 * Builds a titled text-input dialog with OK and Cancel buttons. As the user types, it strips any
 * character that CommUtil.isValidChar rejects, and getInputMsg returns the resulting text. The
 * constructor already calls create, so the field exists as soon as the object does. Any later
 * create call replaces it with a fresh, empty EditText, which getInputMsg then reads.
 */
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
        // create uses mTitle and mEditTextHint, so it must stay after the two assignments above.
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
                // Every character is checked, so pasted or inserted text is cleaned too; the first
                // invalid one is deleted.
                for (int index = 0; index < s.length(); index++) {
                    if (!CommUtil.isValidChar(s.charAt(index))){
                        // Changing the Editable here makes the watcher run again, which checks the
                        // rest.
                        s.delete(index,index+1);
                        break;
                    }
                }
            }
        });
        return super.create();
    }

    /**
     * Returns the field's current text, which the watcher has already filtered.
     */
    public String getInputMsg(){
        return mEditText.getText().toString();
    }
}
