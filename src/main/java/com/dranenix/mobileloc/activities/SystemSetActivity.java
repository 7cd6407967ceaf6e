/*
 * Shows and edits the location-update interval and the voice and vibration notification switches.
 * onCreate wires every row and its button to the single onClick and fetches the LocationManager
 * instance. onStart reloads the saved choices into the widgets each time the screen becomes
 * visible. onClick keeps the five interval buttons mutually exclusive by hand, pushes the chosen
 * interval straight to LocationManager and stores it under the same preference key onStart reads.
 * It stores the two switches as "Y" or "N" strings.
 */
package com.dranenix.mobileloc.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.managers.LocationManager;

/**
 * 系统设置，如定位频率,声音设置
 *
 */
public class SystemSetActivity extends AbsVidActivity implements View.OnClickListener {
    /**
     * Obtained once in onCreate; onClick pushes each newly chosen interval to it at once, not only
     * to the saved preferences.
     */
    private LocationManager mLocMgr;

    /**
     * The five interval buttons, in order 30 seconds, then 5, 10, 15 and 20 minutes; onStart and
     * onClick both pair the n-th button with the n-th of these values.
     */
    private RadioButton mRb00;
    private RadioButton mRb01;
    private RadioButton mRb02;
    private RadioButton mRb03;
    private RadioButton mRb04;
    /**
     * Switches whose state is saved as "Y" or "N" under the voice and vibration preference keys.
     */
    private CheckBox mVoiceCb;
    private CheckBox mVibrationCb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        initTitle();

        // The whole row and the button inside it are both clickable. onClick maps each row id and
        // its button id to the same case, so either tap selects the same interval.
        findViewById(R.id.loc_frequency_0).setOnClickListener(this);
        findViewById(R.id.loc_frequency_1).setOnClickListener(this);
        findViewById(R.id.loc_frequency_2).setOnClickListener(this);
        findViewById(R.id.loc_frequency_3).setOnClickListener(this);
        findViewById(R.id.loc_frequency_4).setOnClickListener(this);

        findViewById(R.id.msg_notify_voice).setOnClickListener(this);
        findViewById(R.id.msg_notify_vibration).setOnClickListener(this);

        mRb00 = (RadioButton) findViewById(R.id.rb0_0);
        mRb01 = (RadioButton) findViewById(R.id.rb0_1);
        mRb02 = (RadioButton) findViewById(R.id.rb0_2);
        mRb03 = (RadioButton) findViewById(R.id.rb0_3);
        mRb04 = (RadioButton) findViewById(R.id.rb0_4);
        mVoiceCb = (CheckBox) findViewById(R.id.cb0);
        mVibrationCb = (CheckBox) findViewById(R.id.cb1);

        mRb00.setOnClickListener(this);
        mRb01.setOnClickListener(this);
        mRb02.setOnClickListener(this);
        mRb03.setOnClickListener(this);
        mRb04.setOnClickListener(this);
        mVoiceCb.setOnClickListener(this);
        mVibrationCb.setOnClickListener(this);

        mLocMgr = LocationManager.get();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Values are milliseconds: 30 * 1000 = 30000, 5 * 60 * 1000 = 300000, up to 20 * 60 * 1000
        // = 1200000, matching what onClick saves. A stored value outside these five leaves every
        // button as the layout set it.
        int frequency = SysUtil.getIntPref("com.dranenix.pref.LOC_FREQUENCY");
        // -1 is taken as no choice yet and shows the 30-second button checked, though nothing is
        // sent to LocationManager here.
        if (frequency != -1) {
            switch (frequency) {
                case 30 * 1000:
                    mRb00.setChecked(true);
                    break;
                case 5 * 60 * 1000:
                    mRb01.setChecked(true);
                    break;
                case 10 * 60 * 1000:
                    mRb02.setChecked(true);
                    break;
                case 15 * 60 * 1000:
                    mRb03.setChecked(true);
                    break;
                case 20 * 60 * 1000:
                    mRb04.setChecked(true);
                    break;
            }
        } else {
            mRb00.setChecked(true);
        }
        String voice = SysUtil.getPref("com.dranenix.pref.MSG_NOTIFY_VOICE");
        String vibration = SysUtil.getPref("com.dranenix.pref.MSG_NOTIFY_VIBRATION");
        // A null string leaves the checkbox in its layout state; "Y" checks it and any other
        // string, such as "N", unchecks it.
        if (voice != null) {
            if (voice.equals("Y")) {
                mVoiceCb.setChecked(true);
            } else {
                mVoiceCb.setChecked(false);
            }
        }
        if (vibration != null) {
            if (vibration.equals("Y")) {
                mVibrationCb.setChecked(true);
            } else {
                mVibrationCb.setChecked(false);
            }
        }
    }

    /**
     * Reuses the shared title bar: left arrow for back, right button hidden, and the screen title
     * set in code.
     */
    private void initTitle() {
        ImageButton back = (ImageButton) findViewById(R.id.nav_left);
        back.setImageDrawable(getResources().getDrawable(R.drawable.selector_left_arrow));
        TextView title = (TextView) findViewById(R.id.title);
        findViewById(R.id.nav_right).setVisibility(View.GONE);

        title.setText("系统设置");

        back.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // Each branch sets all five buttons explicitly so exactly one stays checked, whether
            // the tap came from the row or the button. It then applies and persists the interval
            // in the same milliseconds form that onStart matches on.
            case R.id.loc_frequency_0:
            case R.id.rb0_0:
                mRb00.setChecked(true);
                mRb01.setChecked(false);
                mRb02.setChecked(false);
                mRb03.setChecked(false);
                mRb04.setChecked(false);
                mLocMgr.setLocationInterval(30 * 1000);
                SysUtil.savePref("com.dranenix.pref.LOC_FREQUENCY", 30 * 1000);
                break;
            case R.id.loc_frequency_1:
            case R.id.rb0_1:
                mRb00.setChecked(false);
                mRb01.setChecked(true);
                mRb02.setChecked(false);
                mRb03.setChecked(false);
                mRb04.setChecked(false);
                mLocMgr.setLocationInterval(5 * 60 * 1000);
                SysUtil.savePref("com.dranenix.pref.LOC_FREQUENCY", 5 * 60 * 1000);
                break;
            case R.id.loc_frequency_2:
            case R.id.rb0_2:
                mRb00.setChecked(false);
                mRb01.setChecked(false);
                mRb02.setChecked(true);
                mRb03.setChecked(false);
                mRb04.setChecked(false);
                mLocMgr.setLocationInterval(10 * 60 * 1000);
                SysUtil.savePref("com.dranenix.pref.LOC_FREQUENCY", 10 * 60 * 1000);
                break;
            case R.id.loc_frequency_3:
            case R.id.rb0_3:
                mRb00.setChecked(false);
                mRb01.setChecked(false);
                mRb02.setChecked(false);
                mRb03.setChecked(true);
                mRb04.setChecked(false);
                mLocMgr.setLocationInterval(15 * 60 * 1000);
                SysUtil.savePref("com.dranenix.pref.LOC_FREQUENCY", 15 * 60 * 1000);
                break;
            case R.id.loc_frequency_4:
            case R.id.rb0_4:
                mRb00.setChecked(false);
                mRb01.setChecked(false);
                mRb02.setChecked(false);
                mRb03.setChecked(false);
                mRb04.setChecked(true);
                mLocMgr.setLocationInterval(20 * 60 * 1000);
                SysUtil.savePref("com.dranenix.pref.LOC_FREQUENCY", 20 * 60 * 1000);
                break;

            // A tap on the row does not toggle the checkbox, so this branch flips it by hand and
            // saves the new state.
            case R.id.msg_notify_voice:
                if (mVoiceCb.isChecked()) {
                    mVoiceCb.setChecked(false);
                    SysUtil.savePref("com.dranenix.pref.MSG_NOTIFY_VOICE", "N");
                } else {
                    mVoiceCb.setChecked(true);
                    SysUtil.savePref("com.dranenix.pref.MSG_NOTIFY_VOICE", "Y");
                }
                break;
            // A tap on the checkbox itself has already toggled it before the listener runs, so
            // only the current state is saved. Flipping it here as in the row case would undo the
            // user's tap.
            case R.id.cb0:
                if (mVoiceCb.isChecked()) {
                    SysUtil.savePref("com.dranenix.pref.MSG_NOTIFY_VOICE", "Y");
                } else {
                    SysUtil.savePref("com.dranenix.pref.MSG_NOTIFY_VOICE", "N");
                }
                break;

            case R.id.msg_notify_vibration:
                if (mVibrationCb.isChecked()) {
                    mVibrationCb.setChecked(false);
                    SysUtil.savePref("com.dranenix.pref.MSG_NOTIFY_VIBRATION", "N");
                } else {
                    mVibrationCb.setChecked(true);
                    SysUtil.savePref("com.dranenix.pref.MSG_NOTIFY_VIBRATION", "Y");
                }
                break;
            // Same rule as the voice checkbox: the click has already toggled it, so only its state
            // is stored.
            case R.id.cb1:
                if (mVibrationCb.isChecked()) {
                    SysUtil.savePref("com.dranenix.pref.MSG_NOTIFY_VIBRATION", "Y");
                } else {
                    SysUtil.savePref("com.dranenix.pref.MSG_NOTIFY_VIBRATION", "N");
                }
                break;

            // The back arrow set up in initTitle closes the screen.
            case R.id.nav_left:
                finish();
                break;
        }
    }
}
