/*
 * Shows a date picker for the current user's birthday and mirrors the picked date into a text
 * label. The picker starts at the stored birthday, or at today when none is set. On OK, the
 * wrapper parses the label text back into millis and hands the result to the caller's listener.
 * The label, not the picker, is the source of the value.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.vos.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Birthday picker. On OK, the caller's listener gets a Bundle with the chosen date in millis under
 * "com.dranenix.extra.BIRTHDAY".
 */
public class BirthdaySetDlg extends BaseDialogBuilder {
    /**
     * The caller's listener. It receives only OK clicks, through the wrapper.
     */
    private DialogClickListener mDialogClickListener;
    public BirthdaySetDlg(Activity context, DialogClickListener dialogClickListener) {
        super(context);
        mDialogClickListener = dialogClickListener;
    }

    @Override
    public AlertDialog create() {
        setTitle("出生日期");
        View view = SysUtil.inflate(R.layout.birthday_date_picker);
        setView(view);

        setBtnName(DialogInterface.BUTTON_POSITIVE, "确定");
        setBtnName(DialogInterface.BUTTON_NEGATIVE, "取消");

        final TextView dateTxt = (TextView) view.findViewById(R.id.date);
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.datepicker);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // A null birth keeps today's year, month and day as the picker's start.
        User curUser = AccManager.get().getCurUser();
        Date birth = curUser.birth;
        if (birth != null) {
            calendar.setTime(birth);
            year = calendar.get(Calendar.YEAR);
            monthOfYear = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }
        datePicker.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Calendar months are 0-based, so 1 is added for display. For example, month index
                // 0 shows as 1月.
                dateTxt.setText(new StringBuilder(String.valueOf(year)).append("年").append(monthOfYear + 1).append("月").append(dayOfMonth).append("日"));
            }

        });

        // The label is filled once here, because onDateChanged fires only when the user changes
        // the date.
        dateTxt.setText(new StringBuilder(String.valueOf(year)).append("年").append(monthOfYear + 1).append("月").append(dayOfMonth).append("日"));

        DialogClickListener dlgClickListener = new DlgClickListenerWrapper(dateTxt,mDialogClickListener);
        setOnClickListener(dlgClickListener);

        return super.create();
    }

    /**
     * Overrides only onOK, so other button events use the DialogClickListener defaults and never
     * reach the caller's listener.
     */
    private static class DlgClickListenerWrapper extends DialogClickListener {
        private TextView mDateTxt;
        private DialogClickListener mDialogClickListener;

        public  DlgClickListenerWrapper(TextView dateTxt,DialogClickListener listener){
            mDateTxt=dateTxt;
            mDialogClickListener=listener;
        }

        private Bundle collectData(){
            Bundle bundle = new Bundle();
            String dateTxt = mDateTxt.getText().toString();
            // The pattern mirrors the label format, with unpadded month and day. The result is
            // midnight of that day in the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy年M月d日");
            long totalTime = 0;
            try {
                totalTime = format.parse(dateTxt).getTime();
                bundle.putLong("com.dranenix.extra.BIRTHDAY", totalTime);
            } catch (ParseException e) {
                VLog.e("test", e);
            }
            return bundle;
        }
        @Override
        public void onOK(DialogInterface dlg, Bundle data) {
            // The incoming data bundle is dropped and replaced with the one built from the label.
            mDialogClickListener.onOK(dlg, collectData());
        }
    }

}
