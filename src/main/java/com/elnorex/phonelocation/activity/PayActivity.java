/*
 * Sells a VIP upgrade: on start it registers for EventBus, requests storage permissions and asks
 * the server for the VIP list. The VipListResponseBean handler takes the last VIP type of the
 * first list entry, sets its price to 20 and enables the pay button. A failed reply disables the
 * button and offers a retry dialog. Paying passes the chosen type's number and price to PayDao for
 * an Alipay payment. Results come back through the PayCallback methods: success stores the VIP
 * flag and closes the screen once its dialog is dismissed, and an error shows a toast.
 */
package com.elnorex.phonelocation.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mapapi.NetworkUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.elnorex.phonelocation.R;
import com.elnorex.phonelocation.net.HttpManager;
import com.elnorex.phonelocation.net.PayDao;
import com.elnorex.phonelocation.net.VipListResponseBean;
import com.elnorex.phonelocation.util.SharePreferenceUtils;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

public class PayActivity extends BaseActivity implements View.OnClickListener, PayDao.PayCallback {
    private Button payButton;
    private float payMoney;
    /**
     * Set only by a successful PayVipBus; payVip reads its number and price.
     */
    private VipListResponseBean.VipListBean.VipTypListBean vipTypListBean;
    /**
     * Starts as an empty bean and supplies the product description in payVip.
     */
    private VipListResponseBean.VipListBean.VipTypListBean currentBean = new VipListResponseBean.VipListBean.VipTypListBean();

    @Override
    protected int layoutId() {
        return R.layout.activity_pay;
    }

    @Override
    protected void initView() {
        EventBus.getDefault().register(this);
        showBack();
        setTitle("支付");
        payButton = findViewById(R.id.pay_btn);
        payButton.setOnClickListener(this);
        //申请存储读写权限
        RxPermissions rxPermissions = new RxPermissions(this);
        // subscribe() is called with no consumer, so the grant result is not acted on here.
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe();
        getRootVipList();
    }

    private void getRootVipList() {
        // PayVipBus hides this progress on both success and failure.
        showProgress();
        HttpManager.instance().VipList();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void PayVipBus(VipListResponseBean vipListResponseBean) {
        hideProgress();
        if (vipListResponseBean.getHead() != null && "0".equals(vipListResponseBean.getHead().getResultCode())) {
            payButton.setClickable(true);
            // Only the first entry of the returned list is used.
            VipListResponseBean.VipListBean vipListBean = vipListResponseBean.getData().get(0);
            if (vipListBean!=null && vipListBean.getVipTypList()!=null) {
                //取最后一个vip类型，价格固定为 20
                vipTypListBean = vipListBean.getVipTypList().get(vipListBean.getVipTypList().size() - 1);
                vipTypListBean.setViptypecurrentprice(20.0f);
            }
        } else {
            // The pay button stays unclickable until a retry succeeds.
            payButton.setClickable(false);
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("初始化数据失败，请重试！")
                    .setCancelable(true)
                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getRootVipList();
                        }
                    }).create();
            // The dialog is cancelable with Back but not by touching outside it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_btn:
                payVip();
                break;
            default:
                break;
        }
    }

    /**
     * 支付
     */
    private void payVip() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String productName = "phone_location";
        String productBody;
        if (currentBean == null) {
            productBody = getString(R.string.pay_button_text);
        } else {
            productBody = currentBean.getViptypename();
        }

        // The activity and callback are set before pay is called. The price is turned into text by
        // concatenation, so 20.0f is sent as "20.0".
        PayDao.getInstance()
                .setActivity(this)//设置Activity实例
                .setPayCallback(this)//设置回调接口实现类
                .pay(PayDao.PayEnum.ALIPAY,//支付宝支付
                        vipTypListBean.getViptypeno()+""//业务编号
                        , ""+vipTypListBean.getViptypecurrentprice()//支付金额
                        , ""
                        , productBody//商品描述
                        , productName//商品名称
                );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * No action is taken when payment info retrieval starts or stops.
     */
    @Override
    public void onPayStartGetPayInfo() {

    }

    @Override
    public void onPayStopGetPayInfo() {

    }

    /**
     * TargetApi(17) marks the use of AlertDialog.Builder.setOnDismissListener, which requires API
     * level 17.
     */
    @TargetApi(17)
    @Override
    public void onPaySuccess() {
        // Only the local VIP flag is updated here; no server refresh happens in this class.
        SharePreferenceUtils.put("is_vip",true);
        new AlertDialog.Builder(this).setTitle("提示").setMessage("开通成功")
                .setCancelable(false).setPositiveButton("确定",null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Because the dialog is not cancelable, the screen closes only after the
                        // confirm button dismisses it.
                        finish();
                    }
                }).show();
    }

    @Override
    public void onPayError(String errorCode, String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }
}
