/*
 * Reply to the Pay request; Gson fills its data with the payment platform number and the pay
 * order.
 */
package com.elnorex.phonelocation.net;

public class PayResponseBean extends ResponseBaseBean<PayResponseBean.PayInfo> {
    public static class PayInfo {
        private String payplatformno;
        private String payorder;

        public String getPayplatformno() {
            return payplatformno;
        }

        public String getPayorder() {
            return payorder;
        }
    }
}
