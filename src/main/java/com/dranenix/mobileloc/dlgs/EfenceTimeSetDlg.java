/*
 * Shows a date picker and a time picker, both starting at the current moment, and mirrors each
 * into its own label. On OK, the wrapper joins the date and time labels and parses them with one
 * pattern into millis, which go to the caller's listener. The labels, not the pickers, supply the
 * value, so the label formats must keep matching that pattern.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.utils.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date and time picker titled by the caller. On OK, the listener gets millis under
 * "com.dranenix.extra.EFENCE_TIME".
 */
public class EfenceTimeSetDlg extends BaseDialogBuilder {
    private DialogClickListener mDialogClickListener;
    /**
     * Used as the dialog title, set by the caller.
     */
    private String mTitle;

    public EfenceTimeSetDlg(Activity context, String title, DialogClickListener dialogClickListener) {
        super(context);
        mTitle = title;
        mDialogClickListener = dialogClickListener;
    }

    @Override
    public AlertDialog create() {
        setTitle(mTitle);
        LayoutInflater li = LayoutInflater.from(mActivity);
        View view = li.inflate(R.layout.datetime_picker, null);
        setView(view);

        setBtnName(DialogInterface.BUTTON_POSITIVE, "确定");
        setBtnName(DialogInterface.BUTTON_NEGATIVE, "取消");

        final TextView dateTxt = (TextView) view.findViewById(R.id.date);
        final TextView timeTxt = (TextView) view.findViewById(R.id.time);
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.datepicker);
        TimePicker timePicker = (TimePicker) view.findViewById(R.id.timepicker);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        datePicker.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Months from the picker are 0-based, so 1 is added for the label. For example,
                // index 11 shows as 12月.
                dateTxt.setText(new StringBuilder(String.valueOf(year)).append("年").append(monthOfYear + 1).append("月").append(dayOfMonth).append("日"));
            }

        });
        // The labels are filled once up front, because the change listeners fire only on user
        // edits.
        dateTxt.setText(new StringBuilder(String.valueOf(year)).append("年").append(monthOfYear + 1).append("月").append(dayOfMonth).append("日"));

        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        // Each part goes through DateUtil.formatTime, and collectData later parses the joined
        // result with HH:mm.
        timeTxt.setText(new StringBuilder(String.valueOf(DateUtil.formatTime(currentHour))).append(":").append(DateUtil.formatTime(currentMinute)));
        // HOUR_OF_DAY gives 0 to 23, the value setCurrentHour expects.
        timePicker.setCurrentHour(currentHour);
        timePicker.setCurrentMinute(currentMinute);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                timeTxt.setText(new StringBuilder(String.valueOf(DateUtil.formatTime(hourOfDay))).append(":").append(DateUtil.formatTime(minute)));
            }
        });

        DialogClickListener dlgClickListener = new DlgClickListenerWrapper(dateTxt, timeTxt, mDialogClickListener);
        setOnClickListener(dlgClickListener);

        return super.create();
    }

    /**
     * Overrides only onOK, turning the two labels into a millis bundle for the caller's listener.
     * Other button events keep the DialogClickListener defaults.
     */
    private static class DlgClickListenerWrapper extends DialogClickListener {
        private TextView mDateTxt;
        private TextView mTimeTxt;
        private DialogClickListener mDialogClickListener;

        public  DlgClickListenerWrapper(TextView dateTxt,TextView timeTxt,DialogClickListener listener){
            mDateTxt=dateTxt;
            mTimeTxt=timeTxt;
            mDialogClickListener=listener;
        }

        private Bundle collectData(){
            Bundle bundle = new Bundle();
            String dateTxt = mDateTxt.getText().toString();
            String timeTxt = mTimeTxt.getText().toString();
            // The date label is followed directly by the time label, with no separator, so HH:mm
            // follows 日 in the pattern. The result is read in the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy年M月d日HH:mm");
            long totalTime = 0;
            try {
                totalTime = format.parse(dateTxt + timeTxt).getTime();
                bundle.putLong("com.dranenix.extra.EFENCE_TIME", totalTime);
            } catch (ParseException e) {
                VLog.e("test", e);
            }
            return bundle;
        }
        @Override
        public void onOK(DialogInterface dlg, Bundle data) {
            // The incoming data bundle is dropped and replaced with the one parsed from the
            // labels.
            mDialogClickListener.onOK(dlg, collectData());
        }
    }

}
