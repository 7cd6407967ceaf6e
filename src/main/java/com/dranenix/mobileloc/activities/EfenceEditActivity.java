/*
 * Edits the electronic-fence setting for one friend, whose uid arrives in the intent. The setting
 * is a radius on a seek bar plus start and end times picked through dialogs. The EfenceInfo is
 * loaded from EfenceSetManager, or created with just the uid, and edits are written straight into
 * that object. It is handed back to EfenceSetManager when the user leaves by back or the title-bar
 * arrow. The shared mIsStartTime flag tells the single dialog callback which of the two times it
 * is setting.
 */
package com.dranenix.mobileloc.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.dlgs.BaseDialogBuilder;
import com.dranenix.mobileloc.dlgs.EfenceTimeSetDlg;
import com.dranenix.mobileloc.managers.EfenceSetManager;
import com.dranenix.mobileloc.vos.EfenceInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EfenceEditActivity extends AbsVidActivity implements
		View.OnClickListener {
	/**
	 * These formatters produce the date and clock halves of each begin and end label. They use the
	 * default locale and time zone.
	 */
	private static final DateFormat EFENCE_DATE_FORMAT = new SimpleDateFormat(
			"yyyy年M月d日");
	private static final DateFormat EFENCE_TIME_FORMAT = new SimpleDateFormat(
			"HH:mm");
	private SeekBar mSeekbar;
	private TextView mDistanceTxt;
	private TextView mBeginDateTxt;
	private TextView mBeginTimeTxt;
	private TextView mEndDateTxt;
	private TextView mEndTimeTxt;
	/**
	 * True after the begin-time dialog was opened and false after the end-time dialog.
	 * mDialogClickListener reads it to pick the field to update.
	 */
	private boolean mIsStartTime = true;
	private EfenceInfo mEfenceInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.efence_edit);
		findViewById(R.id.begin_time_set).setOnClickListener(this);
		findViewById(R.id.end_time_set).setOnClickListener(this);
		mDistanceTxt = (TextView) findViewById(R.id.distance);
		mSeekbar = (SeekBar) findViewById(R.id.seekbar);
		mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the position where the finger lifts is stored. Intermediate moves just
				// refresh the label.
				mEfenceInfo.progress=seekBar.getProgress();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress counts tenths of a kilometre: a progress of 25 shows "2.5 km".
				mDistanceTxt.setText(progress / 10f + " km");
			}
		});
		
		mBeginDateTxt= (TextView) findViewById(R.id.begin_date);
		mBeginTimeTxt= (TextView) findViewById(R.id.begin_time);
		mEndDateTxt = (TextView) findViewById(R.id.end_date);
		mEndTimeTxt= (TextView) findViewById(R.id.end_time);

		initTitle();
		String uid = getIntent().getStringExtra("com.dranenix.extra.FRIEND_UID");
		initData(uid);
	}
	
	private void initTitle() {
		View view=findViewById(R.id.title_bar);
		ImageButton back = (ImageButton) view.findViewById(R.id.nav_left);
		back.setImageDrawable(getResources().getDrawable(
				R.drawable.selector_left_arrow));
		TextView title = (TextView) view.findViewById(R.id.title);
		view.findViewById(R.id.nav_right).setVisibility(View.GONE);
		title.setText("设置");
		back.setOnClickListener(this);
	}
	
	private void initData(String uid){
		mEfenceInfo=EfenceSetManager.get().getEfenceUserInfoByUid(uid);
		if(mEfenceInfo==null){
			mEfenceInfo=new EfenceInfo();
			mEfenceInfo.uid=uid;
		}
		int progress=mEfenceInfo.progress;
		Long beginDateTime=mEfenceInfo.startTime;
		Long endDateTime=mEfenceInfo.endTime;
		// A progress of -1 is treated as unset, so the seek bar and distance label keep their
		// layout defaults.
		if(progress!=-1){
			mSeekbar.setProgress(progress);
			mDistanceTxt.setText(progress/10f+" km");
		}
		// startTime and endTime are nullable epoch-millisecond values. A null value leaves its
		// labels as laid out.
		if(beginDateTime!=null){
			Date beginDate=new Date(beginDateTime);
			mBeginDateTxt.setText(EFENCE_DATE_FORMAT.format(beginDate));
			mBeginTimeTxt.setText(EFENCE_TIME_FORMAT.format(beginDate));
		}
		if(endDateTime!=null){
			Date endDate=new Date(endDateTime);
			mEndDateTxt.setText(EFENCE_DATE_FORMAT.format(endDate));
			mEndTimeTxt.setText(EFENCE_TIME_FORMAT.format(endDate));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.begin_time_set:
				EfenceTimeSetDlg startTimeSetDlg = new EfenceTimeSetDlg(this, getString(R.string.efence_begin_time_set), mDialogClickListener);
				startTimeSetDlg.show();
				// The flag is set after show(), but before any dialog button can be pressed, so
				// the callback still sees the right value.
				mIsStartTime=true;
				break;
			case R.id.end_time_set:
				EfenceTimeSetDlg endTimeSetDlg = new EfenceTimeSetDlg(this, getString(R.string.efence_end_time_set), mDialogClickListener);
				endTimeSetDlg.show();
				mIsStartTime=false;
				break;
			case R.id.nav_left:
				// Edits are saved on this exit too, yet the result reported to the caller is
				// RESULT_CANCELED.
				EfenceSetManager.get().addEfenceUserInfo(mEfenceInfo);
				setResult(RESULT_CANCELED, getIntent());
				finish();
				break;
			default:
				break;
		}
	}
	
	private BaseDialogBuilder.DialogClickListener mDialogClickListener = new BaseDialogBuilder.DialogClickListener() {
		@Override
		public void onOK(DialogInterface dlg, Bundle data) {
			super.onOK(dlg, data);
			// The dialog returns the chosen instant in epoch milliseconds under this key.
			// Bundle.getLong yields 0 if the key is absent.
			Long efenceTime=data.getLong("com.dranenix.extra.EFENCE_TIME");
			Date efenceDate= new Date(efenceTime);
			String dateStr=EFENCE_DATE_FORMAT.format(efenceDate);
			String timeStr=EFENCE_TIME_FORMAT.format(efenceDate);
			if(mIsStartTime){
				mEfenceInfo.startTime=efenceTime;
				mBeginDateTxt .setText(dateStr);
				mBeginTimeTxt.setText(timeStr);
			}else{
				mEfenceInfo.endTime=efenceTime;
				mEndDateTxt.setText(dateStr);
				mEndTimeTxt .setText(timeStr);
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		EfenceSetManager.get().addEfenceUserInfo(mEfenceInfo);
		finish();
		super.onBackPressed();
	}
}
