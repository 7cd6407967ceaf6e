/*
 * Builds the search-result dialog. A null address shows the search_phone_wrong text and hides the
 * address view; any other address shows the search_phone_right text and the address. Both cases
 * show the same invite text below. Choosing the positive button shares a recommendation message
 * that ends with Config.URL_LATEST_APK.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.utils.VidUtil;

public class SearchResultDlg extends BaseDialogBuilder {
    /**
     * Null selects the not-found layout. Any other value, even an empty string, takes the found
     * branch and is shown as the address.
     */
    private String mAddress;

    public SearchResultDlg(Activity context, String address) {
        super(context);
        mAddress = address;
    }

    @Override
    public AlertDialog create() {
        setTitle("搜索结果");
        setBtnName(DialogInterface.BUTTON_POSITIVE, "是");
        setBtnName(DialogInterface.BUTTON_NEGATIVE, "否");

        View view = LayoutInflater.from(mActivity).inflate(R.layout.search_result, null);
        TextView tvNotifyUp = (TextView) view.findViewById(R.id.notify_up);
        TextView tvNotifyDown = (TextView) view.findViewById(R.id.notify_down);
        TextView tvAddr = (TextView) view.findViewById(R.id.address);
        String search_phone_invite = VLib.app().getResources().getString(R.string.search_phone_invite);
        if (mAddress == null) {
            tvAddr.setVisibility(View.GONE);
            String search_phone_wrong = VLib.app().getResources().getString(R.string.search_phone_wrong);
            tvNotifyUp.setText(search_phone_wrong);
            tvNotifyDown.setText(search_phone_invite);
        } else {
            String search_phone_right = VLib.app().getResources().getString(R.string.search_phone_right);
            tvNotifyUp.setText(search_phone_right);
            tvNotifyDown.setText(search_phone_invite);
            tvAddr.setText(mAddress);
        }
        setView(view);

        // super.onOK runs before the share, so whatever the base listener does on OK still
        // happens. Only the positive button triggers the share.
        setOnClickListener(new DialogClickListener() {
            @Override
            public void onOK(DialogInterface dlg, Bundle data) {
                super.onOK(dlg, data);

                VidUtil.share("Hello,有款软件很不错，我正在使用，强烈推荐！软件下载地址:" + Config.URL_LATEST_APK, null);
            }
        });
        return super.create();
    }

}
