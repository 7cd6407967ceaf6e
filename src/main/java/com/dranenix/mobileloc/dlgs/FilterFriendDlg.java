/*
 * Builds a nearby-search filter dialog with three radio groups and preselects each group from a
 * saved int preference. A radio click only records a value in mChoices, keyed by preference key.
 * Confirm saves just the groups that were clicked and then notifies every registered listener,
 * while cancel discards the recorded clicks. create must run first: it wires the views, sets the
 * keys through initDialogView and keeps the dialog that onClick dismisses. Listeners live in a
 * static list shared by all instances.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索过滤对话框
 */
public class FilterFriendDlg extends BaseDialogBuilder implements
        View.OnClickListener {

    // 性别
    private RadioButton mAllBtn;
    private RadioButton mMaleBtn;
    private RadioButton mFemaleBtn;

    // 距离
    private RadioButton m100Btn;
    private RadioButton m500Btn;
    private RadioButton m1000Btn;
    private RadioButton mNoLimitBtn;

    // 刷新时间
    private RadioButton mRefreshTimeBtn1;
    private RadioButton mRefreshTimeBtn2;
    private RadioButton mRefreshTimeBtn3;
    private RadioButton mRefreshTimeAnyBtn;

    // 用来保存用户的选择
    private Map<String, Integer> mChoices = new HashMap<String, Integer>();

    /**
     * The three keys are assigned in initDialogView and stay null until create runs.
     */
    private String genderKey;

    private String distanceKey;

    private String refreshTimeKey;

    /**
     * Set by create. The cancel and confirm views are plain layout views rather than dialog
     * buttons, so they dismiss through this field.
     */
    private AlertDialog mDialog;

    /**
     * The list is static, so a registration outlives any one dialog until it is removed. Adding
     * the same listener twice makes it fire twice on each confirm.
     */
    private static final List<OnFilterChangedListener> mOnFilterChangedListeners = new ArrayList<OnFilterChangedListener>();

    /**
     * 注册过滤器变化监听器
     * 
     * @param listener
     */
    public static void addOnFilterChangedListener(OnFilterChangedListener listener) {
        mOnFilterChangedListeners.add(listener);
    }

    /**
     * 注销筛选器变化监听器
     * 
     * @param listener
     */
    public static void removeOnFilterChangedListener(
            OnFilterChangedListener listener) {
        mOnFilterChangedListeners.remove(listener);
    }

    public FilterFriendDlg(Activity context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        View dialogView = SysUtil.inflate(R.layout.filter_dialog_layout);
        TextView cancelTxt = (TextView) dialogView.findViewById(R.id.cancel);
        TextView confirmTxt = (TextView) dialogView
                .findViewById(R.id.confirm);
        mAllBtn = (RadioButton) dialogView.findViewById(R.id.all);
        mMaleBtn = (RadioButton) dialogView
                .findViewById(R.id.male);
        mFemaleBtn = (RadioButton) dialogView
                .findViewById(R.id.female);

        m100Btn = (RadioButton) dialogView
                .findViewById(R.id.m100);
        m500Btn = (RadioButton) dialogView
                .findViewById(R.id.m500);
        m1000Btn = (RadioButton) dialogView
                .findViewById(R.id.m1000);
        mNoLimitBtn = (RadioButton) dialogView
                .findViewById(R.id.mAny);

        mRefreshTimeBtn1 = (RadioButton) dialogView
                .findViewById(R.id.refresh_time1);
        mRefreshTimeBtn2 = (RadioButton) dialogView
                .findViewById(R.id.refresh_time2);
        mRefreshTimeBtn3 = (RadioButton) dialogView
                .findViewById(R.id.refresh_time3);
        mRefreshTimeAnyBtn = (RadioButton) dialogView
                .findViewById(R.id.refresh_time_any);
        cancelTxt.setOnClickListener(this);
        confirmTxt.setOnClickListener(this);

        mAllBtn.setOnClickListener(this);
        mMaleBtn.setOnClickListener(this);
        mFemaleBtn.setOnClickListener(this);

        m100Btn.setOnClickListener(this);
        m500Btn.setOnClickListener(this);
        m1000Btn.setOnClickListener(this);
        mNoLimitBtn.setOnClickListener(this);

        mRefreshTimeBtn1.setOnClickListener(this);
        mRefreshTimeBtn2.setOnClickListener(this);
        mRefreshTimeBtn3.setOnClickListener(this);
        mRefreshTimeAnyBtn.setOnClickListener(this);

        setView(dialogView);

        // This call must follow the findViewById calls above, because it checks the button fields
        // they fill.
        initDialogView();

        mDialog = super.create();

        return mDialog;
    }

    @Override
    public void onClick(View v) {
        // Radio cases only record a value. Only the confirm case persists values and notifies
        // listeners.
        switch (v.getId()) {
            case R.id.cancel:
                mDialog.dismiss();
                break;
            case R.id.confirm:
                mDialog.dismiss();
                // A null entry means that group was not clicked, so it is skipped rather than
                // saved.
                Integer gender = mChoices.get(genderKey);
                Integer distance = mChoices.get(distanceKey);
                Integer refreshTime = mChoices.get(refreshTimeKey);

                if (gender != null) {
                    SysUtil.savePref(genderKey, gender.intValue());
                }
                if (distance != null) {
                    SysUtil.savePref(distanceKey, distance.intValue());
                }
                if (refreshTime != null) {
                    SysUtil.savePref(refreshTimeKey, refreshTime.intValue());
                }
                // Listeners run after every save, so they can read the new values. They fire on
                // each confirm, even when no group was clicked.
                for (OnFilterChangedListener listener : mOnFilterChangedListeners) {
                    listener.onFilterChange();
                }
                break;
            case R.id.all:
                // Gender codes are -1 for the all button, 0 for male and 1 for female.
                // initDialogView matches the same codes to preselect a button.
                mChoices.put(genderKey, -1);
                break;
            case R.id.male:
                mChoices.put(genderKey, 0);
                break;
            case R.id.female:
                mChoices.put(genderKey, 1);
                break;
            case R.id.m100:
                // Distance values follow the button ids (100, 500, 1000), with -1 for the no-limit
                // button.
                mChoices.put(distanceKey, 100);
                break;
            case R.id.m500:
                mChoices.put(distanceKey, 500);
                break;
            case R.id.m1000:
                mChoices.put(distanceKey, 1000);
                break;
            case R.id.mAny:
                mChoices.put(distanceKey, -1);
                break;
            case R.id.refresh_time1:
                // These values must equal the cases in initDialogView's refresh-time switch, or a
                // saved choice will not be preselected when the dialog reopens.
                mChoices.put(refreshTimeKey, 600000);
                break;
            case R.id.refresh_time2:
                mChoices.put(refreshTimeKey, 1200000);
                break;
            case R.id.refresh_time3:
                mChoices.put(refreshTimeKey, 3600000);
                break;
            case R.id.refresh_time_any:
                mChoices.put(refreshTimeKey, -1);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化用户的选择
     */
    private void initDialogView() {
        genderKey = "com.dranenix.pref.NEARBY_GENDER";

        distanceKey = "com.dranenix.pref.NEARBY_DISTANCE";

        refreshTimeKey = "com.dranenix.pref.NEARBY_REFRESH_TIME";

        // The switches below unbox these Integers, so a null here would throw. A stored value that
        // matches no case leaves that group with no button checked.
        Integer gender = SysUtil.getIntPref(genderKey);
        Integer distance = SysUtil.getIntPref(distanceKey);
        Integer refreshTime = SysUtil.getIntPref(refreshTimeKey);

        // 用户的性别选择
        switch (gender) {
            case -1:
                mAllBtn.setChecked(true);
                break;
            case 0:
                mMaleBtn.setChecked(true);
                break;
            case 1:
                mFemaleBtn.setChecked(true);
                break;
            default:
                break;
        }

        // 用户的距离选择
        switch (distance) {
            case -1:
                mNoLimitBtn.setChecked(true);
                break;
            case 100:
                m100Btn.setChecked(true);
                break;
            case 500:
                m500Btn.setChecked(true);
                break;
            case 1000:
                m1000Btn.setChecked(true);
                break;
            default:
                break;
        }

        // 用户的刷新时间选择
        switch (refreshTime) {
            case -1:
                mRefreshTimeAnyBtn.setChecked(true);
                break;
            case 600000:
                mRefreshTimeBtn1.setChecked(true);
                break;
            case 1200000:
                mRefreshTimeBtn2.setChecked(true);
                break;
            case 3600000:
                mRefreshTimeBtn3.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * Called from the confirm click after the chosen values have been written to preferences.
     */
    public interface OnFilterChangedListener {
        public void onFilterChange();
    }

}
